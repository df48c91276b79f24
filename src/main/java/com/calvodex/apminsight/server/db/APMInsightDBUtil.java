package com.calvodex.apminsight.server.db;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.APMInsightCacheKeys;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.DBOperationInfo;
import com.calvodex.apminsight.server.dao.ExceptionInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.ServerlessApplicationInfo;
import com.calvodex.apminsight.server.dao.TransactionType;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.calvodex.logs.server.util.DataLakeLogsUtilService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/*
 * Looks up application, instance, transaction, exception and database operation data,
 * using the cache first and the database when needed.
 */
public class APMInsightDBUtil implements APMInsightCacheKeys {

    public static long getAppIdForInsId(long instanceId) throws Exception {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSID_VS_APPID", instanceId);
        Long applicationId = StringUtils.getAsLong(APMInsightCacheAPI.getSimpleValue(cacheKey));
        // A cached value of zero or less counts as a miss, so the database is queried and the
        // cache is overwritten.
        if(applicationId > 0){
            return applicationId;
        }
        String query = SQLQueryAPI.getSQLString("get.application.byinsId", new Object[] { instanceId });
        APMInsightLogger.getLogger().log(Level.FINER, "Query to fetch applicationId from instanceId is \n" + query);
        applicationId = (Long) SQLQueryAPI.getResultFromColumn(query, 1, null, Long.class, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        APMInsightCacheAPI.addToCache(cacheKey, applicationId.toString());
        return applicationId;
    }

    public static long getAppIdForFunId(long funId) throws Exception {
        return getAppIdForChildId(funId, ResourceType.FUNCTION.getName());
    }

    public static long getAppIdForAppLogicId(long appLogicId) throws Exception {
        return getAppIdForChildId(appLogicId, ResourceType.APPLOGIC.getName());
    }

    /**
     * Uses the same INSID_VS_APPID key space as getAppIdForInsId, so a child id and an instance id
     * with the same number share one cache entry. The type only picks the table: APPLOGIC reads
     * apm_serverless_application, and every other type reads apm_serverless_function.
     */
    public static long getAppIdForChildId(long instanceId, String type) throws Exception {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSID_VS_APPID", instanceId);
        Long applicationId = StringUtils.getAsLong(APMInsightCacheAPI.getSimpleValue(cacheKey));
        if (applicationId > 0) {
            return applicationId;
        }
        String tableName = type.equals(ResourceType.APPLOGIC.getName()) ? "apm_serverless_application" : "apm_serverless_function";
        String query = SQLQueryAPI.getSQLString("get.application.bychildId", new Object[] { tableName, instanceId });
        APMInsightLogger.getLogger().log(Level.FINER, "Query to fetch applicationId from childId is \n" + query);
        applicationId = (Long) SQLQueryAPI.getResultFromColumn(query, 1, null, Long.class, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        APMInsightCacheAPI.addToCache(cacheKey, applicationId.toString());
        return applicationId;
    }

    public static ApplicationInfo getApplicationInfoForInsId(long instanceId) throws Exception {
        return getApplicationInfo(getAppIdForInsId(instanceId));
    }

    public static InstanceInfo getInstanceInfoForInsId(long instanceId) throws Exception {
        ApplicationInfo appInfo = getApplicationInfoForInsId(instanceId);
        return appInfo != null ? appInfo.getInstanceInfoById(instanceId) : null;
    }

    public static ApplicationInfo getApplicationInfo(long applicationId) {
        if (applicationId > 0) {
            String appDataStr = (String) APMInsightCacheAPI
                    .getSimpleValue(APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_INFO_OBJECT", applicationId));
            // Reads the per-application cached JSON first. If it is missing or fails to parse, all
            // applications are loaded and this one is picked from the result, which may be null.
            ApplicationInfo appInfo = ApplicationInfo.parseAppDataString(appDataStr);
            return appInfo == null ? getAllApplicationInfo().get(applicationId) : appInfo;
        }
        return null;
    }
    
    public static ServerlessApplicationInfo getServerlessApplicationInfo(long applicationId) {
        return getAllServerlessApplicationInfo().get(applicationId);
    }

    public static Long[] getInstanceIdsForAppId(long applicationId) {
        ApplicationInfo appInfo = getApplicationInfo(applicationId);
        if (appInfo == null) {
            // Returns an empty array rather than null, so callers can iterate without a null
            // check.
            return new Long[] {};
        }
        return appInfo.getInstanceIds();
    }
    
    public static List<Long> getInstanceResourceIdsByType(String type){
    	try {
    		String query = SQLQueryAPI.getSQLString("get.instance.resourceids.by.type", new Object[] { type });
            APMInsightLogger.getLogger().log(Level.FINER, "Query to fetch instance resourceIds by type is \n" + query);
            return SQLQueryAPI.getAsList(query, 1, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
    	} catch (Exception e) {
    		APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching instance resourceIds by type :: "+type, e);
            // A failed query is logged and returns an empty list, so callers cannot tell an error
            // from a type with no instances.
            return new ArrayList<Long>();
    	}
    }

    /**
     * Cached entries are keyed by the application id as a string. Ids that are absent or whose
     * JSON fails to parse are fetched from the database together in one call.
     */
    public static Map<Long, ServerlessApplicationInfo> getAllServerlessApplicationInfo() {
        Map<Long, ServerlessApplicationInfo> infoMap = new HashMap<Long, ServerlessApplicationInfo>();
        List<Long> applicationIdsToFetch = new ArrayList<>();
        List<Long> applicationIds = InsightUtilApi.getServerlessApplicationIds();
        // No serverless application ids means an empty map, and the cache is not read.
        if (applicationIds == null || applicationIds.size() == 0) {
            return infoMap;
        }
        String appInfoCacheKey = APMInsightCacheAPI.getCacheKeyWithUserId("SERVERLESS_APPLICATION_INFO_MAP");
        Map<String, String> allAppInfo = APMInsightCacheAPI.getMap(appInfoCacheKey); // first look into cache
        if (allAppInfo == null || allAppInfo.size() == 0) {
            applicationIdsToFetch = applicationIds; // get all values from DB if not found in cache
        } else {
            for (Long appId : applicationIds) { // for each application parse Json string and look if its already in map
                String appIdStr = String.valueOf(appId);
                if (allAppInfo.containsKey(appIdStr)) {
                    ServerlessApplicationInfo appInfo = ServerlessApplicationInfo.parseAppDataString(allAppInfo.get(appIdStr));
                    if (appInfo != null) {
                        infoMap.put(appId, appInfo);
                        continue;
                    }
                }
                applicationIdsToFetch.add(appId);
            }
        }
        if (applicationIdsToFetch.size() > 0) {
            // get info for Application IDs Not found in Cache from DB
            infoMap.putAll(InsightUtilApi.getAllServerlessApplicationInfo(applicationIdsToFetch));
        }
        return infoMap;
    }

    public static Map<Long, ApplicationInfo> getAllApplicationInfo() {
        return getAllApplicationInfo(InsightUtilApi.getAllApplicationIds());
    }

    /**
     * An empty or null id list returns an empty map without touching the cache.
     */
    public static Map<Long, ApplicationInfo> getAllApplicationInfo(List<Long> applicationIds) {
        Map<Long, ApplicationInfo> infoMap = new HashMap<Long, ApplicationInfo>();
        List<Long> applicationIdsToFetch = new ArrayList<>();
        if (applicationIds == null || applicationIds.size() == 0) {
            return infoMap;
        }
        String appInfoCacheKey = APMInsightCacheAPI.getCacheKeyWithUserId("APPLICATION_INFO_MAP");
        Map<String, String> allAppInfo = APMInsightCacheAPI.getMap(appInfoCacheKey); // first look into cache
        if (allAppInfo == null || allAppInfo.size() == 0) {
            // When the cache is empty, the id list passed in is used directly as the fetch list
            // rather than copied.
            applicationIdsToFetch = applicationIds; // get all values from DB if not found in cache
        } else {
            for (Long appId : applicationIds) { // for each application parse Json string and look if its already in map
                String appIdStr = String.valueOf(appId);
                if (allAppInfo.containsKey(appIdStr)) {
                    ApplicationInfo appInfo = ApplicationInfo.parseAppDataString(allAppInfo.get(appIdStr));
                    if (appInfo != null) {
                        infoMap.put(appId, appInfo);
                        continue;
                    }
                }
                applicationIdsToFetch.add(appId);
            }
        }
        if (applicationIdsToFetch.size() > 0) {
            // get info for Application IDs Not found in Cache from DB
            infoMap.putAll(InsightUtilApi.getAllApplicationInfo(applicationIdsToFetch));
        }
        return infoMap;
    }

    public static Map<String, AgentConfigInfo> getAllInstanceConfig(Long[] specificIds) {
        Map<String, AgentConfigInfo> infoMap = new HashMap<String, AgentConfigInfo>();
        String instanceIdsToFetch = "";
        AgentConfigInfo configInfo = null;
        for (Long instanceId : specificIds) {
            configInfo = null;
            String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSTANCE_CONFIG_INFO", instanceId);
            try {
                Map config = APMInsightCacheAPI.getMap(cacheKey);
                if (config != null && !config.isEmpty()) {
                    configInfo = new AgentConfigInfo(config);
                    // Entries are keyed by the instance's cache key, not by the bare instance id.
                    // Results loaded from the database through getInfoMap are merged into the same
                    // map.
                    infoMap.put(cacheKey, configInfo); // add to the info map if object created from the cached map
                    continue;
                }
            } catch (Exception ex) {
            	// A failure while reading the cache counts as a miss, so the instance is queued
            	// for the database lookup.
            	configInfo = null;
            }
            if (configInfo == null) {
                // Builds a comma-separated id list. For example, misses on 11 and 12 give "11,12",
                // and no leading comma is ever added.
                instanceIdsToFetch = (StringUtils.isEmptyString(instanceIdsToFetch) ? "" : instanceIdsToFetch + ",") + instanceId;
            }
        }
        if (!StringUtils.isEmptyString(instanceIdsToFetch)) {
            infoMap.putAll(getInfoMap("INSTANCE_CONFIG_INFO", "get.agentconfig.byinstanceid",
                    StringUtils.getAsLongArrayFromCSV(instanceIdsToFetch)));
        }
        return infoMap;
    }

    public static Long getTransactionIdByName(String transactionName, long applicationId, String txnType) {
        Long id = -1l;
        try {
            String sql = SQLQueryAPI.getSQLString("get.transaction.byname", new Object[] { transactionName, applicationId, txnType });
            // Any failure is logged and rethrown unchecked, so callers never get the -1 default
            // because of an error.
            id = StringUtils.getAsLong(SQLQueryAPI.getResultFromColumn(sql, -1, "TRANSACTIONID", long.class,
                    SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter()));
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception while fetching DB TRANSACTIONID by name", e);
            throw new RuntimeException(e);
        }
        return id;
    }

    public static String getAppKeyForDataLake(Long userId, String cacheKey, String monitorName) {
        // The cache key is the prefix followed directly by the user id. For example, prefix "KEY"
        // and user 42 give "KEY42".
        String datalakeAppKey = (String) APMInsightCacheAPI.getSimpleValue(cacheKey + userId);

        if (datalakeAppKey == null) {
            datalakeAppKey = DataLakeLogsUtilService.getInstance().getAppKeyForDataLake(monitorName);
            // A null key throws instead of being cached, so the next call queries the data lake
            // service again.
            if(datalakeAppKey == null)
                throw new RuntimeException("App key is null");
            APMInsightCacheAPI.addToCache(cacheKey + userId, datalakeAppKey);
        }
        return datalakeAppKey;
    }

    public static String getAppKeyForSingleNumericDataLake(Long userId, String cacheKey, String monitorName) {
        String datalakeAppKey = (String) APMInsightCacheAPI.getSimpleValue(cacheKey + userId);

        if (datalakeAppKey == null) {
            datalakeAppKey = DataLakeLogsUtilService.getInstance().getAppKeyForSingleNumericDataLake(monitorName);
            if(datalakeAppKey == null)
                throw new RuntimeException("App key is null");
            APMInsightCacheAPI.addToCache(cacheKey + userId, datalakeAppKey);
        }
        return datalakeAppKey;
    }

    public static Long getExceptionIdByName(String exceptionName, long applicationId) {
        Long id = -1l;
        try {
            String sql = SQLQueryAPI.getSQLString("get.exception.byname", new Object[] { exceptionName, applicationId });
            // Same contract as the transaction lookup. Failures propagate as RuntimeException
            // instead of returning -1.
            id = StringUtils.getAsLong(SQLQueryAPI.getResultFromColumn(sql, -1, "EXCEPTIONID", long.class,
                    SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter()));
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception while fetching DB EXCEPTIONID by name", e);
            throw new RuntimeException(e);
        }
        return id;
    }

    public static ExceptionInfo getExceptionInfoById(long excId, long applicationId) {
        return getExceptionInfoById(String.valueOf(excId), applicationId);
    }

    public static ExceptionInfo getExceptionInfoById(String excId, long applicationId) {
        ExceptionInfo excInfo = null;
        try {
            String query = SQLQueryAPI.getSQLString("get.exception.info.byexcid", new Object[] {excId, applicationId});
            // Exception details come from the raw-data adapter, while the application id lookups
            // above use the default adapter.
            Object[] excDetails = SQLQueryAPI.getFirstResultAsArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            if(excDetails != null) {
            	excInfo = new ExceptionInfo(excDetails);
            	// Caches both directions for the application: name to id, and id to JSON. Later
            	// lookups can then resolve either one without a query.
            	APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("EXCEPTION_INFO_MAP_NAME_VS_ID",
                        applicationId), excInfo.getExceptionName(), excId);
            	APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("EXCEPTION_INFO_MAP_ID_VS_OBJECT",
                        applicationId), excId, excInfo.toJSONString());
            }
        } catch (Exception e) {
            // Failures are logged and yield null, and nothing is cached.
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching exception information for application " + applicationId, e);
        }
        return excInfo;
    }

    public static Map getAllTransactionsByApp(Long applicationId) {
        return getAllTransactionsByApp(applicationId, false);
    }
    
    public static Map getAllTransactionsByApp(Long applicationId, boolean nameVsIdMapping) {
        Map<String, Object> result = new HashMap<>();
        // The four transaction types are merged in this order: HTTP, BGT, HTTP_GROUP, BGT_GROUP.
        // When keys repeat, the later map wins, so BGT_GROUP entries override the rest. Null maps
        // are skipped.
        final List<Map<String, Object>> maps = Arrays.asList(getAllTransactionsByApp(applicationId, TransactionType.HTTP, nameVsIdMapping),
                getAllTransactionsByApp(applicationId, TransactionType.BGT, nameVsIdMapping),
                getAllTransactionsByApp(applicationId, TransactionType.HTTP_GROUP, nameVsIdMapping),
                getAllTransactionsByApp(applicationId, TransactionType.BGT_GROUP, nameVsIdMapping));
        for (Map<String, Object> map : maps) {
            if (map != null) {
                result.putAll(map);
            }
        }
        return result;
    }

    public static Map getAllTransactionsByApp(Long applicationId, TransactionType tType, boolean onlyMapping) {
        // onlyMapping switches to a separate name-to-id cache namespace, so the full-info map and
        // the mapping map are cached independently for each type.
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId(onlyMapping ? tType.getNameVsIdMappingKey() : tType.getCacheKeyNS(), applicationId);
        Map allTransactionsInfoMap = APMInsightCacheAPI.getMap(cacheKey);
        APMInsightLogger.getLogger().log(Level.INFO, "APM Debug : Fetching all transactions for applicationId :: " + applicationId +
                " and transaction type :: " + tType.name() + " with cache key :: " + cacheKey +
                " and the map size from cache is :: " + (allTransactionsInfoMap != null ? allTransactionsInfoMap.size() : 0));
        // An empty cached map is treated as a miss, so an application with no transactions of this
        // type goes back to the database on every call.
        if (allTransactionsInfoMap != null && allTransactionsInfoMap.size() > 0) {
            return allTransactionsInfoMap;
        }
        // If building the query fails, the empty string is still passed to getInfoMap.
        String query = "";
        try {
            query = SQLQueryAPI.getSQLString("get.alltransactions.info", new Object[] {applicationId, tType.name()});
        }
        catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Unable to construct query for queryKey :: get.alltransactions.info", e);
        }
        allTransactionsInfoMap = (Map) getInfoMap(query, cacheKey).get(cacheKey);
        // Returns an empty map instead of null when the lookup yields nothing for this key.
        return allTransactionsInfoMap != null ? allTransactionsInfoMap : new ConcurrentHashMap<>();
    }

    public static Map getAllNonKeyTransactionsByApp(Long applicationId) {
        Map allTransactionsMap = new HashMap();
        try {
            String query = SQLQueryAPI.getSQLString("get.all.non.excluded.and.non.key.transaction", new Object[] {applicationId});
            List<Object[]> queryResult = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            for (Object[] eachResult: queryResult) {
                // Column 1 becomes the key and column 0 the value, both as strings. If a key
                // repeats, the last row wins. A failed query returns whatever was collected before
                // the failure.
                allTransactionsMap.put(String.valueOf(eachResult[1]), String.valueOf(eachResult[0]));
            }
        }
        catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Unable to construct query for getAllNonKeyTransactionsByApp",e);
        }
        return allTransactionsMap;
    }

    public static Map getAllExcludedTransactionsByApp(Long applicationId) {
        Map excludedTransactionsMap = new HashMap();
        try {
            String query = SQLQueryAPI.getSQLString("get.all.excluded.transaction", new Object[] {applicationId});
            List<Object[]> queryResult = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            for (Object[] eachResult: queryResult) {
                excludedTransactionsMap.put(String.valueOf(eachResult[1]), String.valueOf(eachResult[0]));
            }
        }
        catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Unable to construct query for getAllNonKeyTransactionsByApp",e);
        }
        return excludedTransactionsMap;
    }

    public static Map getAllExcludedTransactions() {
        HashMap<Long, Map<String, String>> excludedTransactionsMap = new HashMap<>();
        try {
            String query = SQLQueryAPI.getSQLString("get.business.txn.basedon.type.id", new Object[] {5});
            List<Object[]> excludedTransactionDetails = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            for (Object[] eachResult : excludedTransactionDetails){
                // Rows are grouped by the application id in column 2. Each group maps column 1 to
                // column 0 as strings.
                Long appId = StringUtils.getAsLong(eachResult[2]);
                excludedTransactionsMap.computeIfAbsent(appId, k -> new HashMap<>()).put(eachResult[1].toString(), eachResult[0].toString());
            }
        }
        catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Unable to construct query for getAllNonKeyTransactionsByApp",e);
        }
        return excludedTransactionsMap;
    }

    public static Map getAllExceptionsByApp(Long applicationId, String cacheKeyIndex) {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId(cacheKeyIndex, applicationId);
        Map exceptionsInfoMap = APMInsightCacheAPI.getMap(cacheKey);
        if(exceptionsInfoMap != null && exceptionsInfoMap.size() > 0) {
            return exceptionsInfoMap;
        }
        String query = "";
        try {
            query = SQLQueryAPI.getSQLString("get.all.exc.byapp", new Object[] {applicationId});
        }
        catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Unable to construct query for queryKey :: get.all.exc.byapp", e);
        }
        return (Map) getInfoMap(query,cacheKey).get(cacheKey);
    }

    /**
     * Drops every id whose exceptions are already cached from the caller's applicationIds list
     * through the iterator, so the list passed in is changed. Any exception is logged and turns
     * into an empty map.
     */
    public static Map getAllExceptionsForAllApp(List<Long> applicationIds, String cacheKeyIndex) {
        try {
            Map exceptionInfo = new HashMap();
            for (Iterator iter = applicationIds.iterator(); iter.hasNext();) {
                long appId = StringUtils.getAsLong(iter.next());
                String cacheKey = APMInsightCacheAPI.getCacheKeyWithId(cacheKeyIndex, appId);
                if (!APMInsightCacheAPI.getMap(cacheKey).isEmpty()) {
                    // Cached results are stored whole under their per-application cache key. The
                    // database results below are merged in as individual entries, so the returned
                    // map holds both shapes.
                    exceptionInfo.put(cacheKey, APMInsightCacheAPI.getMap(cacheKey));
                    iter.remove();
                }
            }
            if (applicationIds.size() > 0) {
                // Only the ids still left in the list go into the CSV. For example, with ids 3, 7
                // and 9 where only 7 is cached, the query gets "3,9".
                String query = SQLQueryAPI.getSQLString("get.all.exc.byapp", new Object[] { StringUtils.getAsCSV(applicationIds,false)});
                // The database lookup is keyed by cacheKeyIndex rather than by a per-application
                // key, so its result is read back under that same index.
                Map exceptionInfoMap = getInfoMap(query, cacheKeyIndex);
                if (exceptionInfoMap != null && exceptionInfoMap.containsKey(cacheKeyIndex)) {
                    exceptionInfo.putAll((Map) exceptionInfoMap.get(cacheKeyIndex));
                }
            }
            return exceptionInfo;
        } catch (Exception ex) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching all exceptionInfo for All Applications ", ex);
            return new HashMap();
        }
    }


    public static DBOperationInfo getOperationInfo(long operationId, long applicationId) {
        String opnIdString = String.valueOf(operationId);
        return getOperationInfo(opnIdString, applicationId);
    }

    public static DBOperationInfo getOperationInfo(String operationId, long applicationId) {
        String jsonStr = (String) getAllDBOperationsByApp(applicationId, "DBOPERATION_INFO_MAP_ID_VS_OBJECT").get(operationId);
        DBOperationInfo infoObj = (DBOperationInfo) JSONConverter.getDataAsObject(jsonStr, DBOperationInfo.class);
        // Falls back to a direct lookup when the cached JSON for the operation is absent or cannot
        // be converted.
        return infoObj != null ? infoObj : getDBOpnInfoById(operationId, applicationId);
    }

    public static DBOperationInfo getDBOpnInfoById(long dbOpnId, long applicationId){
        return getDBOpnInfoById(String.valueOf(dbOpnId), applicationId);
    }

}
