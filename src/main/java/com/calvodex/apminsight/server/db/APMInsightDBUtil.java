/*
 * Resolves applications, instances, transactions, exceptions, database operations, components, app
 * parameters, key transactions, agent configs, vulnerable dependencies and memory leaks. It reads
 * a shared cache first, falls back to SQL on the default or raw-data database adapter, and writes
 * what it loads back into the cache. All members are static. The private getInfoMap and
 * updateInfoMapToCache pair is the common bulk loader: it runs one query, turns each row into an
 * info object, and groups id-to-JSON and name maps under per-application cache keys chosen by the
 * prefix of the requested key. It then writes every group to the cache and returns one of the two
 * groups. Lookups of a single row by id write into those same per-application maps, and update
 * methods change rows and then adjust or drop the matching cache entries.
 */
package com.calvodex.apminsight.server.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.response.ResponseCode;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.APMInsightCacheKeys;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.AgentResponseQueue;
import com.calvodex.apminsight.server.I18NHandlerApi;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.attributes.AttributeAndThresholdAPI;
import com.calvodex.apminsight.server.avm.AVMUtilApi;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.AppParameterInfo;
import com.calvodex.apminsight.server.dao.AppParameterViewInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.ComponentInfo;
import com.calvodex.apminsight.server.dao.DBOperationInfo;
import com.calvodex.apminsight.server.dao.ExceptionInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.KeyTransactionInfo;
import com.calvodex.apminsight.server.dao.MemoryLeakInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.ServerlessApplicationInfo;
import com.calvodex.apminsight.server.dao.TransactionConfigInfo;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.dao.TransactionType;
import com.calvodex.apminsight.server.util.APMInsightUtil;
import com.calvodex.apminsight.server.util.InsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.calvodex.logs.server.util.DataLakeLogsUtilService;

/*
 * Looks up application, instance, transaction, exception and database operation data,
 * using the cache first and the database when needed.
 * Static helpers that read and update the raw-data and default databases and keep the related
 * cache entries in step with them.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class APMInsightDBUtil implements APMInsightCacheKeys {

    // Resolves the application that owns an instance. A positive value under the per-instance
    // INSID_VS_APPID key is returned at once. Anything else counts as a miss, and the id is then
    // read from the default database and stored back. Query exceptions propagate to the caller.
    public static long getAppIdForInsId(long instanceId) throws Exception {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSID_VS_APPID", instanceId);
        // The cached value is kept as a string and parsed here. Only a result above 0 is treated
        // as a hit.
        Long applicationId = StringUtils.getAsLong(APMInsightCacheAPI.getSimpleValue(cacheKey));
        if(applicationId > 0){
            return applicationId;
        }
        String query = SQLQueryAPI.getSQLString("get.application.byinsId", new Object[] { instanceId });
        APMInsightLogger.getLogger().log(Level.FINER, "Query to fetch applicationId from instanceId is \n" + query);
        applicationId = (Long) SQLQueryAPI.getResultFromColumn(query, 1, null, Long.class, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        // Stores the string form so the next call's parse finds it. A result of 0 or below is
        // stored too, but later calls will not count it as a hit.
        APMInsightCacheAPI.addToCache(cacheKey, applicationId.toString());
        return applicationId;
    }

    public static long getAppIdForFunId(long funId) throws Exception {
        return getAppIdForChildId(funId, ResourceType.FUNCTION.getName());
    }

    public static long getAppIdForAppLogicId(long appLogicId) throws Exception {
        return getAppIdForChildId(appLogicId, ResourceType.APPLOGIC.getName());
    }

    // Same cache-then-database flow as getAppIdForInsId, for serverless children; the first
    // parameter carries the function or app-logic id. The cache key is built in the same
    // INSID_VS_APPID namespace that getAppIdForInsId uses.
    public static long getAppIdForChildId(long instanceId, String type) throws Exception {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSID_VS_APPID", instanceId);
        Long applicationId = StringUtils.getAsLong(APMInsightCacheAPI.getSimpleValue(cacheKey));
        if (applicationId > 0) {
            return applicationId;
        }
        // Only the APPLOGIC type name selects the serverless application table. Any other type
        // string, including an unknown one, queries the function table.
        String tableName = type.equals(ResourceType.APPLOGIC.getName()) ? "apm_serverless_application" : "apm_serverless_function";
        String query = SQLQueryAPI.getSQLString("get.application.bychildId", new Object[] { tableName, instanceId });
        APMInsightLogger.getLogger().log(Level.FINER, "Query to fetch applicationId from childId is \n" + query);
        applicationId = (Long) SQLQueryAPI.getResultFromColumn(query, 1, null, Long.class, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        APMInsightCacheAPI.addToCache(cacheKey, applicationId.toString());
        return applicationId;
    }

    // Two steps: instance id to application id, then that application's info. Exceptions from the
    // first step propagate.
    public static ApplicationInfo getApplicationInfoForInsId(long instanceId) throws Exception {
        return getApplicationInfo(getAppIdForInsId(instanceId));
    }

    // Null when the owning application has no info. Otherwise the instance is taken from that
    // application's instance list.
    public static InstanceInfo getInstanceInfoForInsId(long instanceId) throws Exception {
        ApplicationInfo appInfo = getApplicationInfoForInsId(instanceId);
        return appInfo != null ? appInfo.getInstanceInfoById(instanceId) : null;
    }

    // Tries the per-application APPLICATION_INFO_OBJECT cache entry first. When that entry is
    // missing or does not parse, it loads info for every application id through
    // getAllApplicationInfo() and picks this id out, so a miss costs a full merge. Ids of 0 or
    // below return null without touching the cache.
    public static ApplicationInfo getApplicationInfo(long applicationId) {
        if (applicationId > 0) {
            String appDataStr = (String) APMInsightCacheAPI
                    .getSimpleValue(APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_INFO_OBJECT", applicationId));
            ApplicationInfo appInfo = ApplicationInfo.parseAppDataString(appDataStr);
            return appInfo == null ? getAllApplicationInfo().get(applicationId) : appInfo;
        }
        return null;
    }
    
    // Always goes through the bulk loader for all serverless application ids and picks one entry.
    // The result is null when the id is not among them.
    public static ServerlessApplicationInfo getServerlessApplicationInfo(long applicationId) {
        return getAllServerlessApplicationInfo().get(applicationId);
    }

    // Returns an empty array rather than null for an unknown application, so callers can iterate
    // the result directly.
    public static Long[] getInstanceIdsForAppId(long applicationId) {
        ApplicationInfo appInfo = getApplicationInfo(applicationId);
        if (appInfo == null) {
            return new Long[] {};
        }
        return appInfo.getInstanceIds();
    }
    
    // Returns the first column of every row. On any failure it logs the error and returns an empty
    // list instead of throwing.
    public static List<Long> getInstanceResourceIdsByType(String type){
    	try {
    		String query = SQLQueryAPI.getSQLString("get.instance.resourceids.by.type", new Object[] { type });
            APMInsightLogger.getLogger().log(Level.FINER, "Query to fetch instance resourceIds by type is \n" + query);
            return SQLQueryAPI.getAsList(query, 1, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
    	} catch (Exception e) {
    		APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching instance resourceIds by type :: "+type, e);
            return new ArrayList<Long>();
    	}
    }

    // Builds a map from id to info for all serverless applications. The ids come from
    // InsightUtilApi, and the user-scoped SERVERLESS_APPLICATION_INFO_MAP cache (application id
    // string to JSON) is read first. Only ids that are missing or whose JSON does not parse are
    // fetched, all in one call. Example: ids [1,2,3] with a valid cached entry for 1 and an
    // unparsable one for 2 take 1 from the cache and fetch [2,3].
    public static Map<Long, ServerlessApplicationInfo> getAllServerlessApplicationInfo() {
        Map<Long, ServerlessApplicationInfo> infoMap = new HashMap<Long, ServerlessApplicationInfo>();
        List<Long> applicationIdsToFetch = new ArrayList<>();
        List<Long> applicationIds = InsightUtilApi.getServerlessApplicationIds();
        // With no serverless application ids, the empty map is returned without reading the cache.
        if (applicationIds == null || applicationIds.size() == 0) {
            return infoMap;
        }
        String appInfoCacheKey = APMInsightCacheAPI.getCacheKeyWithUserId("SERVERLESS_APPLICATION_INFO_MAP");
        // The cached map is keyed by the id as a string, so each Long id is converted before
        // lookup.
        Map<String, String> allAppInfo = APMInsightCacheAPI.getMap(appInfoCacheKey); // first look into cache
        if (allAppInfo == null || allAppInfo.size() == 0) {
            // An absent or empty cached map means every id is fetched. The same list object is
            // handed on, not a copy.
            applicationIdsToFetch = applicationIds; // get all values from DB if not found in cache
        } else {
            for (Long appId : applicationIds) { // for each application parse Json string and look if its already in map
                String appIdStr = String.valueOf(appId);
                // A key that is present but whose JSON fails to parse drops through to the fetch
                // list, the same as a missing key.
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

    // Same cache-first merge as getAllServerlessApplicationInfo, but for the ids passed in and the
    // user-scoped APPLICATION_INFO_MAP cache. Null or empty input gives an empty map. Ids that the
    // fetch does not return are simply absent, so callers must expect missing keys.
    public static Map<Long, ApplicationInfo> getAllApplicationInfo(List<Long> applicationIds) {
        Map<Long, ApplicationInfo> infoMap = new HashMap<Long, ApplicationInfo>();
        List<Long> applicationIdsToFetch = new ArrayList<>();
        if (applicationIds == null || applicationIds.size() == 0) {
            return infoMap;
        }
        String appInfoCacheKey = APMInsightCacheAPI.getCacheKeyWithUserId("APPLICATION_INFO_MAP");
        Map<String, String> allAppInfo = APMInsightCacheAPI.getMap(appInfoCacheKey); // first look into cache
        if (allAppInfo == null || allAppInfo.size() == 0) {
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

    // Collects agent configs keyed by their per-instance INSTANCE_CONFIG_INFO cache keys, not by
    // instance id. Cached entries are rebuilt from their map form. Misses and cache read errors
    // are gathered into a comma-separated id list and loaded in one query through getInfoMap,
    // which also caches them. Example: ids [5,6,7] with only 6 cached query 5,7.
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
                    infoMap.put(cacheKey, configInfo); // add to the info map if object created from the cached map
                    continue;
                }
            } catch (Exception ex) {
            	// A cache read failure is treated like a miss, so the id is fetched from the
            	// database.
            	configInfo = null;
            }
            if (configInfo == null) {
                // Adds a comma only when the list already holds an id: the list grows as 5, then
                // 5,7.
                instanceIdsToFetch = (StringUtils.isEmptyString(instanceIdsToFetch) ? "" : instanceIdsToFetch + ",") + instanceId;
            }
        }
        if (!StringUtils.isEmptyString(instanceIdsToFetch)) {
            infoMap.putAll(getInfoMap("INSTANCE_CONFIG_INFO", "get.agentconfig.byinstanceid",
                    StringUtils.getAsLongArrayFromCSV(instanceIdsToFetch)));
        }
        return infoMap;
    }

    // Looks the id up by name, application and type in the raw-data database, with no cache.
    // Unlike most readers here, a failure is logged and rethrown wrapped in RuntimeException
    // rather than swallowed.
    public static Long getTransactionIdByName(String transactionName, long applicationId, String txnType) {
        Long id = -1l;
        try {
            String sql = SQLQueryAPI.getSQLString("get.transaction.byname", new Object[] { transactionName, applicationId, txnType });
            id = StringUtils.getAsLong(SQLQueryAPI.getResultFromColumn(sql, -1, "TRANSACTIONID", long.class,
                    SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter()));
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception while fetching DB TRANSACTIONID by name", e);
            throw new RuntimeException(e);
        }
        return id;
    }

    // The cache key is the given prefix with the user id appended. On a miss, the key comes from
    // DataLakeLogsUtilService and is cached. A null key from the service throws before anything is
    // cached, so the next call asks the service again.
    public static String getAppKeyForDataLake(Long userId, String cacheKey, String monitorName) {
        String datalakeAppKey = (String) APMInsightCacheAPI.getSimpleValue(cacheKey + userId);

        if (datalakeAppKey == null) {
            datalakeAppKey = DataLakeLogsUtilService.getInstance().getAppKeyForDataLake(monitorName);
            if(datalakeAppKey == null)
                throw new RuntimeException("App key is null");
            APMInsightCacheAPI.addToCache(cacheKey + userId, datalakeAppKey);
        }
        return datalakeAppKey;
    }

    // Same cache-then-service flow as getAppKeyForDataLake, using the service's single numeric
    // lookup. Both methods build the key as prefix plus user id, so the two need different
    // prefixes to keep separate entries.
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

    // Raw-data lookup by exception name and application, with no cache. A failure is logged and
    // rethrown as RuntimeException.
    public static Long getExceptionIdByName(String exceptionName, long applicationId) {
        Long id = -1l;
        try {
            String sql = SQLQueryAPI.getSQLString("get.exception.byname", new Object[] { exceptionName, applicationId });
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

    // Reads one exception row from the raw-data database. When the row is found, it is written
    // into both per-application cache maps (name to id, and id to JSON), the same maps the bulk
    // loader fills. Returns null when no row exists or the query fails; failures are only logged.
    public static ExceptionInfo getExceptionInfoById(String excId, long applicationId) {
        ExceptionInfo excInfo = null;
        try {
            String query = SQLQueryAPI.getSQLString("get.exception.info.byexcid", new Object[] {excId, applicationId});
            Object[] excDetails = SQLQueryAPI.getFirstResultAsArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            if(excDetails != null) {
            	excInfo = new ExceptionInfo(excDetails);
            	// After this add the name map is non-empty. getAllExceptionsByApp and similar
            	// readers return any non-empty cached map as it stands, without querying.
            	APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("EXCEPTION_INFO_MAP_NAME_VS_ID",
                        applicationId), excInfo.getExceptionName(), excId);
            	APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("EXCEPTION_INFO_MAP_ID_VS_OBJECT",
                        applicationId), excId, excInfo.toJSONString());
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching exception information for application " + applicationId, e);
        }
        return excInfo;
    }

    public static Map getAllTransactionsByApp(Long applicationId) {
        return getAllTransactionsByApp(applicationId, false);
    }
    
    // Merges the four transaction kinds of one application into one map. The maps are added in the
    // order HTTP, BGT, HTTP_GROUP, BGT_GROUP, so when a key appears in more than one kind, the
    // later kind wins. With nameVsIdMapping true the keys are transaction names; otherwise they
    // are transaction ids.
    public static Map getAllTransactionsByApp(Long applicationId, boolean nameVsIdMapping) {
        Map<String, Object> result = new HashMap<>();
        // Arrays.asList gives a fixed-size view; it is only iterated here.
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

    // Cache-first load of one transaction kind; onlyMapping picks the name-to-id namespace instead
    // of the id-to-JSON one. On a miss the same query runs either way. updateInfoMapToCache caches
    // both maps and returns the name maps only when the key contains NAME_VS, and the entry for
    // this exact key is taken from that result.
    public static Map getAllTransactionsByApp(Long applicationId, TransactionType tType, boolean onlyMapping) {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId(onlyMapping ? tType.getNameVsIdMappingKey() : tType.getCacheKeyNS(), applicationId);
        Map allTransactionsInfoMap = APMInsightCacheAPI.getMap(cacheKey);
        APMInsightLogger.getLogger().log(Level.INFO, "APM Debug : Fetching all transactions for applicationId :: " + applicationId +
                " and transaction type :: " + tType.name() + " with cache key :: " + cacheKey +
                " and the map size from cache is :: " + (allTransactionsInfoMap != null ? allTransactionsInfoMap.size() : 0));
        if (allTransactionsInfoMap != null && allTransactionsInfoMap.size() > 0) {
            return allTransactionsInfoMap;
        }
        // If the query cannot be built it stays empty, and getInfoMap then returns an empty map
        // without running anything.
        String query = "";
        try {
            query = SQLQueryAPI.getSQLString("get.alltransactions.info", new Object[] {applicationId, tType.name()});
        }
        catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Unable to construct query for queryKey :: get.alltransactions.info", e);
        }
        allTransactionsInfoMap = (Map) getInfoMap(query, cacheKey).get(cacheKey);
        // No rows, or no rows for this key, give an empty ConcurrentHashMap rather than null, so
        // callers can call get on the result directly.
        return allTransactionsInfoMap != null ? allTransactionsInfoMap : new ConcurrentHashMap<>();
    }

    // Uncached map from the second column to the first, both as strings, for the rows of the named
    // non-excluded, non-key query. Failures are logged and give an empty map.
    public static Map getAllNonKeyTransactionsByApp(Long applicationId) {
        Map allTransactionsMap = new HashMap();
        try {
            String query = SQLQueryAPI.getSQLString("get.all.non.excluded.and.non.key.transaction", new Object[] {applicationId});
            List<Object[]> queryResult = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            for (Object[] eachResult: queryResult) {
                allTransactionsMap.put(String.valueOf(eachResult[1]), String.valueOf(eachResult[0]));
            }
        }
        catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Unable to construct query for getAllNonKeyTransactionsByApp",e);
        }
        return allTransactionsMap;
    }

    // Same shape as getAllNonKeyTransactionsByApp, for the excluded-transaction query: second
    // column to first, as strings, not cached, and an empty map on failure.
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

    // Groups the excluded-transaction rows of every application by the third column. Inside each
    // group the second column maps to the first, both as strings. Example: rows (11,/a,1) and
    // (12,/b,1) give {1: {/a:11, /b:12}}. Nothing is cached.
    public static Map getAllExcludedTransactions() {
        HashMap<Long, Map<String, String>> excludedTransactionsMap = new HashMap<>();
        try {
            String query = SQLQueryAPI.getSQLString("get.business.txn.basedon.type.id", new Object[] {APMInsightConstants.BUSINESS_TXN_EXCLUDED});
            List<Object[]> excludedTransactionDetails = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            for (Object[] eachResult : excludedTransactionDetails){
                Long appId = StringUtils.getAsLong(eachResult[2]);
                excludedTransactionsMap.computeIfAbsent(appId, k -> new HashMap<>()).put(eachResult[1].toString(), eachResult[0].toString());
            }
        }
        catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Unable to construct query for getAllNonKeyTransactionsByApp",e);
        }
        return excludedTransactionsMap;
    }

    // Cache-first load of an application's exception map under cacheKeyIndex. On a miss,
    // updateInfoMapToCache caches the rows and the entry for this exact key is returned. Unlike
    // getAllTransactionsByApp, the result is null when nothing is found.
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

    // Collects exception maps for several applications, keyed by each per-application cache key.
    // Applications whose map is cached are taken from the cache and removed from the passed list
    // through the iterator, so the caller's list changes and must be mutable. The rest are loaded
    // in one query over their CSV, and any failure returns an empty map.
    public static Map getAllExceptionsForAllApp(List<Long> applicationIds, String cacheKeyIndex) {
        try {
            Map exceptionInfo = new HashMap();
            for (Iterator iter = applicationIds.iterator(); iter.hasNext();) {
                long appId = StringUtils.getAsLong(iter.next());
                String cacheKey = APMInsightCacheAPI.getCacheKeyWithId(cacheKeyIndex, appId);
                // Each cached map is read twice: once to test for emptiness and once to store it.
                if (!APMInsightCacheAPI.getMap(cacheKey).isEmpty()) {
                    // Cached results are stored whole under their per-application cache key, as
                    // are the database results below.
                    exceptionInfo.put(cacheKey, APMInsightCacheAPI.getMap(cacheKey));
                    iter.remove();
                }
            }
            if (applicationIds.size() > 0) {
                String query = SQLQueryAPI.getSQLString("get.all.exc.byapp", new Object[] { StringUtils.getAsCSV(applicationIds,false)});
                // Passing the base key lets updateInfoMapToCache dispatch on its prefix and return
                // every per-application map it built, each under its full cache key.
                exceptionInfo.putAll(getInfoMap(query, cacheKeyIndex));
            }
            return exceptionInfo;
        } catch (Exception ex) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching all exceptionInfo for All Applications ", ex);
            return new HashMap();
        }
    }


    public static DBOperationInfo getOperationInfo(long operationId, long applicationId) {
        return getOperationInfo(String.valueOf(operationId), applicationId);
    }

    // Reads the operation's JSON from the application's id-to-object map (from the cache or a bulk
    // load). It falls back to a direct row lookup when that entry does not become an object.
    public static DBOperationInfo getOperationInfo(String operationId, long applicationId) {
        String jsonStr = (String) getAllDBOperationsByApp(applicationId, "DBOPERATION_INFO_MAP_ID_VS_OBJECT").get(operationId);
        DBOperationInfo infoObj = JSONConverter.getDataAsObject(jsonStr, DBOperationInfo.class);
        return infoObj != null ? infoObj : getDBOpnInfoById(operationId, applicationId);
    }

    public static DBOperationInfo getDBOpnInfoById(long dbOpnId, long applicationId){
        return getDBOpnInfoById(String.valueOf(dbOpnId), applicationId);
    }

	// DB operation info methods
	
	public static DBOperationInfo getDBOpnInfoById(String dbOpnId,long applicationId){
		// Direct raw-data lookup of one operation row. A found row is written into the same
		// per-application name-to-id and id-to-JSON maps that the bulk loader fills. Returns null
		// when no row matches or the query fails.
		DBOperationInfo dbOpnInfo = null;
		try{
			final String query = SQLQueryAPI.getSQLString("get.dboperations.info.bydbopnid", new Object[]{dbOpnId,applicationId});
			Object[] dbOpnDetails = SQLQueryAPI.getFirstResultAsArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
			if(dbOpnDetails != null){
				dbOpnInfo = new DBOperationInfo(dbOpnDetails);
				// The name key joins operation and table with a slash; for example, SELECT on
				// orders becomes SELECT/orders. The bulk loader builds the same form.
				String operationInfoMapKey = dbOpnInfo.getOperationName()+"/"+dbOpnInfo.getTableName();
				APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("DBOPERATION_INFO_MAP_NAME_VS_ID", applicationId), operationInfoMapKey, dbOpnId);
				APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("DBOPERATION_INFO_MAP_ID_VS_OBJECT", applicationId), dbOpnId, dbOpnInfo.toJSONString());
			}
		}
		catch(Exception e){
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching db operation information for application " + applicationId, e);
		}
		return dbOpnInfo;
	}
	
	// Raw-data lookup of an operation id by operation and table name, with no cache. A failure is
	// logged and rethrown as RuntimeException.
	public static Long getOperationIdByName(String operationName, String tableName, long applicationId) {
		String name = operationName + "/" + tableName;
		Long id = -1L;
		try {
			String sql = SQLQueryAPI.getSQLString("get.dboperation.byname", new Object[] { operationName, tableName, applicationId });
			id = StringUtils.getAsLong(SQLQueryAPI.getResultFromColumn(sql, -1, "OPERATIONID", long.class, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter()));
		} catch (Exception e) {
			APMInsightLogger.getLogger().log(Level.WARNING,
					"Exception while fetching DB OPERATIONID by name", e);
			throw new RuntimeException(e);
		}

		return id;
	}
	
	// Returns the cached map when it is non-empty. Otherwise it loads all operations of the
	// application through the query-name form of getInfoMap and returns the entry for this exact
	// key, which is null when no rows come back.
	public static Map getAllDBOperationsByApp(Long applicationId, String cacheKeyIndex) {
		String cacheKey = APMInsightCacheAPI.getCacheKeyWithId(cacheKeyIndex, applicationId);
		Map allDBOperationsInfoMap = APMInsightCacheAPI.getMap(cacheKey);
		return (Map) (allDBOperationsInfoMap != null && allDBOperationsInfoMap.size() > 0 ? allDBOperationsInfoMap : getInfoMap(cacheKeyIndex, "get.all.db.byapp", new Long[]{applicationId}).get(cacheKey));
	}

	// Transaction info related methods
	
	public static TransactionInfo getTransactionInfo(long transactionId, long applicationId, TransactionType tType) {
		return getTransactionInfo(String.valueOf(transactionId), applicationId, tType);
	}

 	// With a type, only that kind's id-to-JSON map is searched; with null, all four kinds are
 	// merged first. Either way, a missing or unparsable entry falls back to getTxnInfoById, which
 	// also caches the row it reads.
 	public static TransactionInfo getTransactionInfo(String transactionId, long applicationId, TransactionType tType) {
		TransactionInfo infoObj = null;
		String jsonString = null;

		if(tType != null){
			jsonString = (String)getAllTransactionsByApp(applicationId, tType, false).get(transactionId);
			infoObj = JSONConverter.getDataAsObject(jsonString, TransactionInfo.class);
		}
		else{
			jsonString = (String)getAllTransactionsByApp(applicationId).get(transactionId);
			infoObj = JSONConverter.getDataAsObject(jsonString, TransactionInfo.class);
		}

		// Fall back to the database when the cache has no entry
		return infoObj != null ? infoObj : getTxnInfoById(transactionId, applicationId);
	}
	
	public static TransactionInfo getTxnInfoById(long transactionId, long applicationId) {
		return getTxnInfoById(String.valueOf(transactionId), applicationId);
	}
	
	// Loads one transaction row from the raw-data database. A key transaction (flag above 0) gets
	// its key transaction monitor id resolved. The row is then cached in the name-to-id and
	// id-to-JSON maps of the kind named by its own type column, not any type the caller asked for.
	// Returns null when the row is absent or on failure.
	public static TransactionInfo getTxnInfoById(String transactionId, long applicationId) {
		TransactionInfo txnInfo = null;
		try {
			String query = SQLQueryAPI.getSQLString("get.transaction.info.bytxnid",new Object[] { transactionId,applicationId});
			Object[] txnDetails = SQLQueryAPI.getFirstResultAsArray(query,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
			if (txnDetails != null) {
				txnInfo = new TransactionInfo(txnDetails);
				if(txnInfo.getKeytransaction() > 0){
					txnInfo.setKeyTransactionId(getKeyTxnMonIdForTxnId(StringUtils.getAsLong(transactionId), applicationId));
				}
				
				String txnType = txnInfo.getType();
				APMInsightLogger.getLogger().log(Level.INFO,
						"APM Debug for traces getTxnInfoById - " + applicationId + " and transactionId :: " + transactionId
						+ " and txnType :: " + txnType);
				APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId(TransactionType.getTransactionType(txnType).getNameVsIdMappingKey(), applicationId), txnInfo.getTransactionName(), transactionId);
				APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId(TransactionType.getTransactionType(txnType).getCacheKeyNS(), applicationId), transactionId, txnInfo.toJSONString());
			}
		}catch (Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE,"Exception while fetching txn information for application " + applicationId, e);
		}
		return txnInfo;
	}

	
	// Returns -1 when no component matches.
	public static Long getComponentIdByName(String componentName, String host, Long port, Long applicationId) {
		ComponentInfo compInfo = getComponentInfoByName(componentName, host, port, applicationId);
		return compInfo != null ? compInfo.getComponentId() : -1L;
	}
	
	// Decrypts the host for this application and passes both the given and decrypted forms to the
	// query, together with name, port and application id. No cache is used, and a failure is
	// rethrown as RuntimeException.
	public static ComponentInfo getComponentInfoByName(String componentName, String host, Long port, Long applicationId) {
		ComponentInfo info = null;
		try {
			String rawHost = InsightUtilApi.getDecryptedValue(applicationId,host);

			String sql = SQLQueryAPI.getSQLString("get.componentdetails.byname.byencrypthost", new Object[]{componentName, host, rawHost, port, applicationId});
			Object[] components = SQLQueryAPI.getFirstResultAsArray(sql, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
			info = components != null ? new ComponentInfo(components) : null;
		}
		catch(Exception e){
			APMInsightLogger.getLogger().log(Level.WARNING, "Exception while fetching DB OPERATIONID by name", e);
			throw new RuntimeException(e);
		}
		return info;
	}
	
	public static ComponentInfo getComponentInfoById(long compId, long applicationId) {
		return getComponentInfoById(String.valueOf(compId), applicationId);
	}
	
	// Direct raw-data lookup of one component. A found row is cached as JSON under its id and
	// under a name-host:port key; for example, component MYSQL on db1 port 3306 is stored under
	// MYSQL-db1:3306. Returns null when absent or on failure.
	public static ComponentInfo getComponentInfoById(String compIdString, long applicationId) {
		ComponentInfo comInfo = null;
		try {
			String query = SQLQueryAPI.getSQLString("get.componentsdetails.bycompid",new Object[] { compIdString,applicationId});
			Object[] compDetails = SQLQueryAPI.getFirstResultAsArray(query,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
			if (compDetails != null) {
				comInfo = new ComponentInfo(compDetails);
				String compInfoStr = comInfo.toJSONString();
				APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_COMP_LIST_ID_VS_OBJECT", applicationId), compIdString, compInfoStr);
				APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_COMP_LIST_NAME_VS_OBJECT", applicationId), comInfo.getComponentName() + "-" + comInfo.getHost() + ":" + comInfo.getPort(), compInfoStr);
			}
		}catch (Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE,"Exception while fetching txn information for application " + applicationId, e);
		}
		return comInfo;
	}
	
	// Reads only the cache. Nothing is loaded from the database when the entry is absent.
	public static Map getComponentInfoMapById(long applicationId){
		String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_COMP_LIST_ID_VS_OBJECT", applicationId);
		return APMInsightCacheAPI.getMap(cacheKey);
	}
	
	// Merges the application's own component map with the user-level default component map.
	// Defaults are added last, so a default entry replaces an application entry with the same key.
	// A null map from either loader counts as empty.
	public static Map getAllComponentsInfoByApp(Long applicationId, String cacheKeyIndex){
		Map defaultComp = getDefaultComponentsInfo(cacheKeyIndex);
		Map appComp = getComponentsInfoByApp(applicationId, cacheKeyIndex);
		 defaultComp = defaultComp != null ? defaultComp : new HashMap();
		 appComp = appComp != null ? appComp : new HashMap();
		 appComp.putAll(defaultComp);
		 return appComp;
	}
	
	// Same cache-then-one-query pattern as getAllExceptionsForAllApp, for components. Cached
	// applications are removed from the passed list, and the rest are loaded over their CSV with
	// the base key, so every per-application map comes back under its full key. Errors give an
	// empty map.
	public static Map getAllComponentsInfoforAllApp(List<Long> applicationIds, String cacheKey){
		try{
			Map appComponentsList = new HashMap();
			// Applications already cached are taken from the cache and dropped from the list to query
			for(Iterator iter = applicationIds.iterator(); iter.hasNext();) {
				long appId = StringUtils.getAsLong(iter.next());
				String cacheKeyIndex = APMInsightCacheAPI.getCacheKeyWithId(cacheKey, appId);
				if(!APMInsightCacheAPI.getMap(cacheKeyIndex).isEmpty()){
					appComponentsList.put(cacheKeyIndex, APMInsightCacheAPI.getMap(cacheKeyIndex));
					iter.remove();
				}
			}
			if(applicationIds.size()>0){
				String query = SQLQueryAPI.getSQLString("get.all.comp.byapp",new Object[]{StringUtils.getAsCSV(applicationIds, false)});
				appComponentsList.putAll(getInfoMap(query, cacheKey));
			}
			return appComponentsList;
		}
		catch(Exception ex){
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching all compInfo for All Applications ", ex);
			return new HashMap();
		}
	}
	
	// Flattens the per-key component maps into one map. If a component id appears under two keys,
	// the one iterated later wins, and HashMap iteration order is not defined.
	public static Map getComponentInfoMapper(Map<String,Map> compDetails){
		Map compIdVsCompInfo = new HashMap();
		for (String cacheKey : compDetails.keySet()) {
			compIdVsCompInfo.putAll(compDetails.get(cacheKey));
		}
		return compIdVsCompInfo;
	}
	
	// Default components sit under a user-name-scoped key and are loaded as application id 0,
	// which getComponentCacheKeys maps back to the user-name keys.
	public static Map getDefaultComponentsInfo(String cacheKeyIndex){
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithApmUserName(cacheKeyIndex);
        return getComponentsInfo(cacheKey, 0l);
	}
	
	public static Map getComponentsInfoByApp(Long applicationId, String cacheKeyIndex) {
		String cacheKey = APMInsightCacheAPI.getCacheKeyWithId(cacheKeyIndex, applicationId);
		return getComponentsInfo(cacheKey, applicationId);
	}
	
	// Returns the cached map when it is non-empty. Otherwise it runs a one-application load
	// through getInfoMap and returns the entry for this exact key, which is null when nothing was
	// found.
	public static Map getComponentsInfo(String cacheKey, Long applicationId) {
		Map appComponentsList = APMInsightCacheAPI.getMap(cacheKey);
        return (Map) (appComponentsList != null && appComponentsList.size()>0 ? appComponentsList : getInfoMap(cacheKey, "get.all.comp.byapp", new Long[]{applicationId}).get(cacheKey));
	}

	
	// Turns the component's JSON from the merged application and default maps into an object.
	// Unlike getComponentInfoById, there is no direct database fallback.
	public static ComponentInfo getComponentInfo(long applicationId, long componentId) {
		String compIdString = String.valueOf(componentId);
		
		String jsonStr = (String)getAllComponentsInfoByApp(applicationId, "APPLICATION_COMP_LIST_ID_VS_OBJECT").get(compIdString);
		return JSONConverter.getDataAsObject(jsonStr, ComponentInfo.class);
	}
	
	// Uses only the first of the comma-separated ids for the type; for example, 12,15 gives 12. An
	// empty id string splits into one empty element, which matches no key.
	public static ComponentInfo getComponentInfoByType(long applicationId, String compType) {
		String[] compId = getComponentIdsForType(applicationId, compType).split(",", 0);
		
		String jsonStr = (String)getAllComponentsInfoByApp(applicationId, "APPLICATION_COMP_LIST_ID_VS_OBJECT").get(compId[0]);
		return JSONConverter.getDataAsObject(jsonStr, ComponentInfo.class);
	}

	// Joins the ids into one comma-separated parameter for the named query, then runs it through
	// the two-string getInfoMap. A query-building failure is logged and gives an empty map. The
	// argument order is the reverse of the other overload: cache key first, query name second.
	private static Map getInfoMap(String cacheKey, String sqlToFetch, Object[] applicationIdsToFetch) {
		APMInsightLogger.getLogger().log(Level.FINE, "Unable to find infoMap for the cacheKey " + cacheKey);
		try {
			String query = SQLQueryAPI.getSQLString(sqlToFetch, new Object[]{StringUtils.getAsCSV(applicationIdsToFetch, false)});
			return getInfoMap(query, cacheKey);

		}
		catch(Exception ex){
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching all information details for cachekey " + cacheKey, ex);
			return new ConcurrentHashMap();
		}
	}

	// Runs an already built query and hands the rows to updateInfoMapToCache with the given key.
	// An empty query returns an empty map and caches nothing. A failing query leaves rows null,
	// which also ends in an empty map.
	private static Map getInfoMap(String sqlToFetch, String cacheKey) {
		if(StringUtils.isEmptyString(sqlToFetch)){
			return new ConcurrentHashMap();
		}
		List<Object[]> rows = null;
		try{
			APMInsightLogger.getLogger().log(Level.FINER, "Query to fetch infoMap for cacheKey {0} is \n {1}", new String[]{cacheKey, sqlToFetch});
			// Instance config info is read from the default database, everything else from the raw data database
			rows = SQLQueryAPI.getAsListOfArray(sqlToFetch, cacheKey.startsWith("INSTANCE_CONFIG_INFO")?SQLQueryAPI.getQueryEnvironment().getDefaultAdapter():SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
		}catch (Exception ex){
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching all information details for cachekey "  + cacheKey, ex);
		}
		Map infoMap = updateInfoMapToCache(cacheKey, rows);
		APMInsightLogger.getLogger().log(Level.FINE, "infoMap for the cacheKey {0} is = {1}", new Object[]{cacheKey, infoMap});
		return infoMap;
	}

    // Converts query rows into cache entries, picking the row type from the key's prefix. infoMaps
    // collects id-to-JSON (or config) maps under full per-application cache keys, and tempMap
    // collects name-to-id or name-to-JSON maps; both are written to the cache entry by entry. The
    // caller gets the name maps when the key contains NAME_VS, the id maps otherwise, and usually
    // picks out its own full key. Null or empty rows return an empty map and cache nothing.
    private static Map updateInfoMapToCache(String cacheKey, List<Object[]> rows) {

        Map infoMaps = new ConcurrentHashMap();
        Map tempMap = new ConcurrentHashMap();

        if (rows != null && rows.size() > 0) {
        	
            // Config rows hold the resource id in the first column and the config columns after
            // it. The cache form goes to the cache and the config objects are returned directly,
            // so the NAME_VS choice at the end is never reached for config keys.
            if (cacheKey.startsWith("INSTANCE_CONFIG_INFO")) {
                for (Object[] row : rows) {
                	long id = StringUtils.getAsLong(row[0].toString());
                	String configInfoCacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSTANCE_CONFIG_INFO", id);
                    // Copies columns 1 onward, so the id column is not passed to the config
                    // constructor.
                    AgentConfigInfo configInfo = new AgentConfigInfo(Arrays.copyOfRange(row, 1, row.length));
                    infoMaps.put(configInfoCacheKey, configInfo.getConfigAsMapForCache());
                    tempMap.put(configInfoCacheKey, configInfo);
                }
                addToCache(infoMaps, cacheKey);
                return tempMap;
            } else if (cacheKey.startsWith("APPLICATION_CONFIG_INFO")) {
                for (Object[] row : rows) {
                	long id = StringUtils.getAsLong(row[0].toString());
                	String configInfoCacheKey = APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_CONFIG_INFO", id);
                    AgentConfigInfo configInfo = new AgentConfigInfo(Arrays.copyOfRange(row, 1, row.length));
                    infoMaps.put(configInfoCacheKey, configInfo.getConfigAsMapForCache());
                    tempMap.put(configInfoCacheKey, configInfo);
                }
                addToCache(infoMaps, cacheKey);
                return tempMap;
            } else if (cacheKey.startsWith("TRANSACTION_INFO_MAP") || cacheKey.startsWith("BG_TRANSACTION_INFO_MAP")
                    ||cacheKey.startsWith("BG_TRANSACTION_GROUP_INFO_MAP")||cacheKey.startsWith("TRANSACTION_GROUP_INFO_MAP")) {
                // Each transaction row has its own try, so one bad row is logged and skipped while
                // the rest are still cached.
                for (Object[] row : rows) {
                	try {
                		TransactionInfo transaction = new TransactionInfo(row);
                    
                    	// For Site24x7 key transactions, resolve the key transaction monitor id.
                    	if(transaction.getKeytransaction() > 0 && InsightUtil.COLLECTORNAME.SITE24X7.equals(InsightUtilApi.getCollectorName())) {
                    	    transaction.setKeyTransactionId(getKeyTxnMonIdForTxnId(transaction.getTransactionId(), transaction.getApplicationId()));
                    	}
                    
	                    String tranxInfoMapKey = null;
	                    String tranxNameVsIdMapKey = null;
	                    // Only BGT, BGT_GROUP and HTTP_GROUP have their own key namespaces; HTTP
	                    // and any other type fall into the plain transaction maps. The keys use
	                    // the row's own application id, so one query over several applications
	                    // fills one map per application.
	                    if (transaction.getType().equals(TransactionType.BGT.name())) {
	                        tranxInfoMapKey = APMInsightCacheAPI.getCacheKeyWithId("BG_TRANSACTION_INFO_MAP_ID_VS_OBJECT", transaction.getApplicationId());
	                        tranxNameVsIdMapKey = APMInsightCacheAPI.getCacheKeyWithId("BG_TRANSACTION_INFO_MAP_NAME_VS_ID", transaction.getApplicationId());
	                    } else if(transaction.getType().equals(TransactionType.BGT_GROUP.name()))
	                    {
	                    	tranxInfoMapKey = APMInsightCacheAPI.getCacheKeyWithId("BG_TRANSACTION_GROUP_INFO_MAP_ID_VS_OBJECT", transaction.getApplicationId());
	                        tranxNameVsIdMapKey = APMInsightCacheAPI.getCacheKeyWithId("BG_TRANSACTION_GROUP_INFO_MAP_NAME_VS_ID", transaction.getApplicationId());
	                    } else if(transaction.getType().equals(TransactionType.HTTP_GROUP.name())) {
	                    	tranxInfoMapKey = APMInsightCacheAPI.getCacheKeyWithId("TRANSACTION_GROUP_INFO_MAP_ID_VS_OBJECT", transaction.getApplicationId());
	                        tranxNameVsIdMapKey = APMInsightCacheAPI.getCacheKeyWithId("TRANSACTION_GROUP_INFO_MAP_NAME_VS_ID", transaction.getApplicationId());
	                    }
	                    else {
	                        tranxInfoMapKey = APMInsightCacheAPI.getCacheKeyWithId("TRANSACTION_INFO_MAP_ID_VS_OBJECT", transaction.getApplicationId());
	                        tranxNameVsIdMapKey = APMInsightCacheAPI.getCacheKeyWithId("TRANSACTION_INFO_MAP_NAME_VS_ID", transaction.getApplicationId());

	                    }
	                    APMInsightLogger.getLogger().log(Level.INFO, "APM Debug : Adding transaction info to map with key :: " + tranxInfoMapKey + " and transaction id :: " + transaction.getTransactionId());

	                    // Id-to-JSON entries go to infoMaps and name-to-id entries to tempMap.
	                    // When an id or name repeats across rows, the last row's value stays.
	                    appendToExistingMap(infoMaps, tranxInfoMapKey, String.valueOf(transaction.getTransactionId()), transaction.toJSONString());
	                    appendToExistingMap(tempMap, tranxNameVsIdMapKey, transaction.getTransactionName(), String.valueOf(transaction.getTransactionId()));
                	}catch(Exception e) {
                		APMInsightLogger.getLogger().log(Level.WARNING, "Exception while processing transaction info for cache key :: "+cacheKey, e);
                	}
                }
            } else if (cacheKey.startsWith("DBOPERATION_INFO_MAP")) {
                // From here on, rows have no per-row try. An exception from any row leaves this
                // method before anything is cached.
                for (Object[] row : rows) {
                    DBOperationInfo dbOperation = new DBOperationInfo(row);
                    
                    String dbOperationInfoMapKey = APMInsightCacheAPI.getCacheKeyWithId("DBOPERATION_INFO_MAP_ID_VS_OBJECT", dbOperation.getApplicationId());
					String dbOpnIdVsNameMapKey = APMInsightCacheAPI.getCacheKeyWithId("DBOPERATION_INFO_MAP_NAME_VS_ID", dbOperation.getApplicationId());

                    appendToExistingMap(infoMaps, dbOperationInfoMapKey, String.valueOf(dbOperation.getOperationId()), dbOperation.toJSONString());
                    appendToExistingMap(tempMap, dbOpnIdVsNameMapKey, dbOperation.getOperationName()+"/"+dbOperation.getTableName(), String.valueOf(dbOperation.getOperationId()));
                }
            } else if (cacheKey.startsWith("APPLICATION_COMP_LIST")) {
                String appComponentsInfoKey = null;
                String appComponentsNameVsIdKey = null;
                ComponentInfo componentInfo = null;
                // The bare base key comes from callers that load many applications at once, so
                // each row picks its own keys from its application id. A full per-application key
                // means all rows belong to one application, whose id is read from the first row.
                if (cacheKey.equals("APPLICATION_COMP_LIST_ID_VS_OBJECT") || cacheKey.equals("APPLICATION_COMP_LIST_NAME_VS_OBJECT")) {
                    for (Object[] row : rows) {
                        componentInfo = new ComponentInfo(row);
                        String[] keys = getComponentCacheKeys(componentInfo.getApplicationId());
                        appComponentsInfoKey = keys[0];
                        appComponentsNameVsIdKey = keys[1];
                        appendToExistingMap(infoMaps, appComponentsInfoKey, String.valueOf(componentInfo.getComponentId()), componentInfo.toJSONString());
                        // The component name map stores the full JSON, not an id, keyed by
                        // name-host:port.
                        appendToExistingMap(tempMap, appComponentsNameVsIdKey, componentInfo.getComponentName() + "-" + componentInfo.getHost() + ":" + componentInfo.getPort(), componentInfo.toJSONString());
                    }
                } else {
                    Long applicationId = null;
                    if (rows != null && !rows.isEmpty()) {
						Object[] firstRow = rows.iterator().next();
                    	ComponentInfo firstComponent = new ComponentInfo(firstRow);
                        applicationId = firstComponent.getApplicationId();
                    }
                    // Application id 0, used for default components, switches to the
                    // user-name-scoped keys.
                    String[] keys = getComponentCacheKeys(applicationId);
                    appComponentsInfoKey = keys[0];
                    appComponentsNameVsIdKey = keys[1];
                    for (Object[] row : rows) {
                        componentInfo = new ComponentInfo(row);
                        appendToExistingMap(infoMaps, appComponentsInfoKey, String.valueOf(componentInfo.getComponentId()), componentInfo.toJSONString());
                        appendToExistingMap(tempMap, appComponentsNameVsIdKey, componentInfo.getComponentName() + "-" + componentInfo.getHost() + ":" + componentInfo.getPort(), componentInfo.toJSONString());
                    }
                }
            } else if (cacheKey.startsWith("EXCEPTION_INFO_MAP")) {
                // Same layout as transactions: id to JSON and name to id, under keys built from
                // each row's application id.
                for (Object[] row : rows) {
                    ExceptionInfo excInfo = new ExceptionInfo(row);
                    String excInfoMapKey = APMInsightCacheAPI.getCacheKeyWithId("EXCEPTION_INFO_MAP_ID_VS_OBJECT", excInfo.getApplicationId());
					String excInfoNameVsIdKey = APMInsightCacheAPI.getCacheKeyWithId("EXCEPTION_INFO_MAP_NAME_VS_ID",excInfo.getApplicationId());
                    
                    appendToExistingMap(infoMaps, excInfoMapKey, String.valueOf(excInfo.getExceptionId()), excInfo.toJSONString());
                    appendToExistingMap(tempMap, excInfoNameVsIdKey, excInfo.getExceptionName(), String.valueOf(excInfo.getExceptionId()));
                }
            } else if (cacheKey.startsWith("APP_PARAMETER_INFO_MAP")) {
                // App parameters follow the same layout: parameter id to JSON and parameter name
                // to id, per application.
                for (Object[] row : rows) {
                    AppParameterInfo appParamInfo = new AppParameterInfo(row);
					String appParamInfoMapKey = APMInsightCacheAPI.getCacheKeyWithId("APP_PARAMETER_INFO_MAP_ID_VS_OBJECT", appParamInfo.getApplicationId());
                    String appParamInfoNameVsIdKey = APMInsightCacheAPI.getCacheKeyWithId("APP_PARAMETER_INFO_MAP_NAME_VS_ID",appParamInfo.getApplicationId());
                    appendToExistingMap(infoMaps, appParamInfoMapKey, String.valueOf(appParamInfo.getAppParameterId()), appParamInfo.toJSONString());
                    appendToExistingMap(tempMap, appParamInfoNameVsIdKey, appParamInfo.getAppParameterName(), String.valueOf(appParamInfo.getAppParameterId()));
                }
            } else if (cacheKey.startsWith("APP_PARAMETER_VIEW_INFO_MAP")) {
                // Views follow the same layout: view id to JSON and view name to id, per
                // application.
                for (Object[] row : rows) {
                    AppParameterViewInfo appParamViewInfo = new AppParameterViewInfo(row);
                    String appParamViewInfoMapKey = APMInsightCacheAPI.getCacheKeyWithId("APP_PARAMETER_VIEW_INFO_MAP_ID_VS_OBJECT", appParamViewInfo.getApplicationId());
					String appParamViewInfoNameVsIdKey = APMInsightCacheAPI.getCacheKeyWithId("APP_PARAMETER_VIEW_INFO_MAP_NAME_VS_ID",appParamViewInfo.getApplicationId());
                    appendToExistingMap(infoMaps, appParamViewInfoMapKey, String.valueOf(appParamViewInfo.getViewId()), appParamViewInfo.toJSONString());
                    appendToExistingMap(tempMap, appParamViewInfoNameVsIdKey, appParamViewInfo.getViewName(), String.valueOf(appParamViewInfo.getViewId()));
                }
            }
            // Both groups are written; the prefix only decides which group is returned, not what
            // is cached. A key that matches none of the prefixes caches nothing and returns an
            // empty map.
            addToCache(infoMaps, cacheKey);
            addToCache(tempMap, cacheKey);
        }
        // For example, a key built on a NAME_VS_ID base returns the name-to-id maps, while an
        // ID_VS_OBJECT key returns the id-to-JSON maps. Both groups are keyed by full cache keys.
        return cacheKey.contains("NAME_VS") ? tempMap : infoMaps;
    }

    // Application id 0 selects the user-name-scoped default component keys; any other id gives
    // per-application keys. The id-to-JSON key comes first, the name key second.
    private static String[] getComponentCacheKeys(Long applicationId) {
        String appComponentsInfoKey;
        String appComponentsNameVsIdKey;
        if (applicationId == 0) {
            appComponentsInfoKey = APMInsightCacheAPI.getCacheKeyWithApmUserName("APPLICATION_COMP_LIST_ID_VS_OBJECT");
            appComponentsNameVsIdKey = APMInsightCacheAPI.getCacheKeyWithApmUserName("APPLICATION_COMP_LIST_NAME_VS_OBJECT");
        } else {
            appComponentsInfoKey = APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_COMP_LIST_ID_VS_OBJECT", applicationId);
            appComponentsNameVsIdKey = APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_COMP_LIST_NAME_VS_OBJECT", applicationId);
        }
        String[] keys = {appComponentsInfoKey, appComponentsNameVsIdKey};
        return keys;
    }

    // Writes each entry under its own key, using the map overload for map values. Null values are
    // skipped.
    private static void addToCache(Map infoMaps, String cacheKey) {
        for (Object key : infoMaps.keySet()) {
            Object infoMapValueObj = infoMaps.get(key);

            if (infoMapValueObj != null) {
                if (infoMapValueObj instanceof Map) {
                    Map infoMapValueAsMap = (Map) infoMapValueObj;
                    APMInsightCacheAPI.addToCache((String) key, infoMapValueAsMap);
                } else {
                    APMInsightCacheAPI.addToCache((String) key, infoMapValueObj);
                }
            }
        }
    }


    // Adds one pair to the inner map stored under globalKey, creating a ConcurrentHashMap on first
    // use. ConcurrentHashMap rejects null keys and values, so a null name, id or JSON throws
    // NullPointerException here.
    private static void appendToExistingMap(Map infoMaps, String globalKey, Object key, Object value) {
        Map infoMap = (Map) infoMaps.get(globalKey);
        infoMap = infoMap == null ? new ConcurrentHashMap() : infoMap;//to avoid nullPointer for first key-value pair.//No I18N
        infoMap.put(key, value);
        infoMaps.put(globalKey, infoMap);
    }
    
    
    // Builds the all-traces status: a message about instances whose agent is below the version
    // limits, the list of those instances, whether all traces stays enabled, and whether root
    // trackers are captured. A null agent config gives an empty JSON object.
    public static JSONObject isAllTracesEnabled(ApplicationInfo appInfo, RequestInfo requestInfo, AgentConfigInfo agentConfig){
		JSONObject obj = new JSONObject();
		
		if(agentConfig != null){
		
		JSONObject agentSpecificInfo = agentConfig.getAgentSpecificInfo().getConfigDetails();
		List<Long> insIds = appInfo.getInstanceIdsAsList();
		String message = "";
		List<Object> insName = new ArrayList<>();
		// A missing capture.all.traces setting counts as false. A value that is present must be a
		// Boolean, or the cast throws.
		Boolean isAllTracesEnabled = agentSpecificInfo.get("capture.all.traces")==null?Boolean.FALSE:(Boolean)agentSpecificInfo.get("capture.all.traces");
		Boolean isLowerAgentVersion = Boolean.FALSE;
		Boolean allowedApp = Boolean.FALSE;
		int insCount = 0;
		for (long id : insIds)
		{
		    List<Object> eachinsName = new ArrayList<>();
			
			InstanceInfo insInfo = appInfo.getInstanceInfoById(id);
			// allowedApp is reassigned for every instance, so after the loop it reflects only the
			// last instance in the list.
			allowedApp = insInfo.getiType().isJava() || insInfo.getiType().isDotnet() || insInfo.getiType().isPhp();
			// Version limits by type are Java below 7.1, .NET below 6.9 and PHP below 4.0. Each
			// instance under its limit is recorded as [name, id, ins]. Example: a Java instance on
			// 7.0 is counted, one on 7.1 is not.
			if(insInfo.getiType().isJava() && insInfo.getAgentVersion() < 7.1F || insInfo.getiType().isDotnet() && insInfo.getAgentVersion() < 6.9F || insInfo.getiType().isPhp() && insInfo.getAgentVersion() < 4.0F)
			{
				isLowerAgentVersion = Boolean.TRUE;
				
				insCount++;
				eachinsName.add(insInfo.getInstanceName());
				eachinsName.add(id);
				eachinsName.add("ins");
				insName.add(eachinsName);
			}
			
		}
		// When every instance is under its limit, the message says all instances. Otherwise the
		// count is filled in, such as 1 instance or 3 instances. With no such instance the message
		// stays empty.
		if(isLowerAgentVersion && insCount == insIds.size())
		{
			message = I18NHandlerApi.getString("apminsight.message.alert.alltraces.application.level",new Object[]{"all instances"});
		}
		else if(isLowerAgentVersion)
		{
			message = I18NHandlerApi.getString("apminsight.message.alert.alltraces.application.level",new Object[]{insCount==1?insCount+" instance":insCount+" instances"});
		}
		// Because && binds before ||, the flag is forced off when the last instance's type is not
		// Java, .NET or PHP. It is also forced off when it was on, every instance is under its
		// limit and the type is allowed. Example: with no instances, insCount 0 equals size 0 and
		// allowedApp is false, so the result is false.
		if(isAllTracesEnabled && insCount == insIds.size() && allowedApp || !allowedApp)
		{
			isAllTracesEnabled = Boolean.FALSE;
		}
		
		obj.put("message", message);
		obj.put("instances_details", insName);
		obj.put("isAllTracesEnabled", isAllTracesEnabled);
		obj.put("isRootTrackerEnabled", StringUtils.getAsBoolean(agentSpecificInfo.get("capture.root.trackers")));//Checked for status of root tracker. 
		
		}
		return obj;
		
	}
    
    // A cached -1 is a miss, and the database value is used instead. That value is cached only
    // when it is non-null and not -1, so an agent with no record returns -1 and is looked up again
    // on the next call.
    public static long getAgentLastCommunicatedTime(Long resourceId) {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("AGENT_LAST_COMMUNICATION_TIME", resourceId);
        Long lastCommunication = StringUtils.getAsLong(APMInsightCacheAPI.getSimpleValue(cacheKey));
        APMInsightLogger.getLogger().log(Level.INFO, "Agent with id {0} last communicated time is ::{1}.", new Object[]{resourceId, lastCommunication});
        if (lastCommunication == -1) {
            Long lastCommunicationTimeFromDB = AttributeAndThresholdAPI.getAgentCommunicationTime(String.valueOf(resourceId));
            if (lastCommunicationTimeFromDB != null && lastCommunicationTimeFromDB != -1) {
                lastCommunication = lastCommunicationTimeFromDB;
                APMInsightCacheAPI.addToCache(cacheKey, lastCommunicationTimeFromDB);
            }
        }
        return lastCommunication;
    }

    /**
     * Retrieves the last communication time for a list of resource IDs from the cache.
     * Processes the resource IDs in batches.
     *
     * @param resourceIds The list of resource IDs to get last communication times for
     * @return A list of strings containing the last communication time for each resource
     */
    public static List<String> getAgentLastCommunicatedTime(List<Long> resourceIds) {
        // Reads the AGENT_LAST_COMMUNICATION_TIME entries with one multi-key cache read per batch
        // of 100 ids, appending each batch's values in turn. For example, 250 ids take batches of
        // 100, 100 and 50. Unlike the single-id overload, there is no database fallback.
        List<String> lastCommunicationTimeList = new ArrayList<>();
        int batchSize = 100;
        List<String> cacheKeys = new ArrayList<>();

        for (int i = 0; i < resourceIds.size(); i += batchSize) {
            int endIdx = Math.min(i + batchSize, resourceIds.size());
            List<Long> batchResourceIds = resourceIds.subList(i, endIdx);

            for (Long resourceId : batchResourceIds) {
                cacheKeys.add(APMInsightCacheAPI.getCacheKeyWithId("AGENT_LAST_COMMUNICATION_TIME", resourceId.longValue()));
            }

            lastCommunicationTimeList.addAll(APMInsightCacheAPI.getSimpleValue(cacheKeys.toArray(new String[cacheKeys.size()])));
            // Clearing lets the same key list serve the next batch.
            cacheKeys.clear();
        }

        return lastCommunicationTimeList;
    }

    // The query name is built from the resource type; for example, COMPONENT gives
    // get.component.byapp. Rows are keyed by their first column. For components, the second value
    // of each row is replaced by its decrypted form. Failures give an empty map.
    public static Map getResourceDetails(long applicationId, ResourceType rType) {
        try {
            String queryName = "get." + rType.name().toLowerCase() + ".byapp";
            String query = SQLQueryAPI.getSQLString(queryName, new Object[]{Long.valueOf(applicationId)});
            Map temp = SQLQueryAPI.getAsMapForColumnKey(query, 1, false, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            if (rType.equals(ResourceType.COMPONENT)) {
                for (Object key : temp.keySet()) {
                    Object[] value = (Object[]) temp.get(key);
                    value[1] = InsightUtilApi.getDecryptedValue(applicationId, value[1].toString());
                    temp.put(key, value);
                }
            }
            return temp;
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching resource details of application ::" + applicationId + " for resource ::" + rType.name(), e);
        }
        return new HashMap();
    }
    
    // Groups the second column by the first across the given applications, keeping each value once
    // per group in first-seen order. Example: rows (A,x), (A,y), (A,x) give {A:[x,y]}. Failures
    // give an empty map.
    public static Map getUniqueComponentsForApplicationIds(List<Long> applicationIds) {
        try {
        	String queryName = "get.distinct.component.byapp";
        	String applications = StringUtils.getAsCSV(applicationIds, false);
        	String query = SQLQueryAPI.getSQLString(queryName, new Object[]{applications});
		    ArrayList<Object[]> uniqueComponents = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            Map temp = new HashMap();
            for (Object[] component : uniqueComponents) {
            	if(temp.containsKey(component[0])){
            		List v = (List) temp.get(component[0]);
                	if(!v.contains(component[1])){
                		v.add(component[1]);
                	}
                	temp.put(component[0],v);
                }
                else{
                		// Double-brace initialisation creates an anonymous ArrayList subclass that
                		// already holds the first value.
                		temp.put(component[0], new ArrayList(){{add(component[1]);}});
            	}
            }
            return temp;
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching component details of applications", e);
        }
        return new HashMap();
    }

    // Groups rows as first column to a map from second column to third. When the second column
    // repeats within a group, the first row's third column is kept. Example: rows (A,x,2) and
    // (A,x,5) give {A:{x:2}}.
    public static Map getUniqueComponentsAndNodeCountForApplicationIds(List<Long> applicationIds) {
        try {
            String queryName = "get.distinct.component.count.byapp";
            String applications = StringUtils.getAsCSV(applicationIds, false);
            String query = SQLQueryAPI.getSQLString(queryName, new Object[]{applications});
            ArrayList<Object[]> uniqueComponents = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            Map temp = new HashMap();
            for (Object[] component : uniqueComponents) {
                if(temp.containsKey(component[0])){
                    Map v = (Map) temp.get(component[0]);
                    if(!v.containsKey(component[1])){
                        v.put(component[1],component[2]);
                    }
                    temp.put(component[0],v);
                }
                else{
                    temp.put(component[0], new HashMap(){{put(component[1],component[2]);}});
                }
            }
            return temp;
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching component details of applications", e);
        }
        return new HashMap();
    }

    // The query name comes from the type's short name, and null ids mean every application id.
    // Rows come back keyed by their first column; failures give an empty map.
    public static Map getResourceUsage(Object[] resIds, ResourceType rType) {
        try {
            String queryName = "get.apps.by." + rType.getShortName().toLowerCase() + ".usage";
            resIds = resIds != null ? resIds : InsightUtilApi.getAllApplicationIds().toArray();
            String query = SQLQueryAPI.getSQLString(queryName, new Object[]{StringUtils.getAsCSV(resIds, false), 0});
            return SQLQueryAPI.getAsMapForColumnKey(query, 1, false, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching usage of ::" + rType.name(), e);
            return new HashMap();
        }
    }

    // Cache-first load of an application's app parameters. On a miss, updateInfoMapToCache caches
    // the rows and the entry for this exact key, possibly null, is returned.
    public static Map getAllAppParametersByApp(Long applicationId, String cacheKeyIndex) {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId(cacheKeyIndex, applicationId);
        Map appParametersMap = null;
        appParametersMap = APMInsightCacheAPI.getMap(cacheKey);
        if ((appParametersMap != null) && (appParametersMap.size() > 0)) {
            return appParametersMap;
        }
        String query = "";
        try {
            query = SQLQueryAPI.getSQLString("get.all.app.param.by.app", new Object[]{applicationId});
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Unable to construct query for queryKey :: get.all.app.param.by.app", e);
        }
        return (Map) getInfoMap(query, cacheKey).get(cacheKey);
    }

    // Turns the comma-separated wildcard list into one regex. Example /health*,/ping: commas
    // become )|( giving /health*)|(/ping, stars become .* giving /health.*)|(/ping, and wrapping
    // gives (/health.*)|(/ping). Other regex characters such as dots pass through unchanged.
    // Returns an empty string when there is no config or no pattern.
    public static String getSkipTxnPattern(Long applicationId) {
        AgentConfigInfo appConfig = getAgentConfigForApplicationId(applicationId);
        if (appConfig != null && !appConfig.getAgentSpecificConfig().isEmpty()) {
            if (appConfig.getAgentSpecificConfig().containsKey("transaction.skip.patterns")) {
                String txnSkipPattern = appConfig.getAgentSpecificConfig().get("transaction.skip.patterns").toString();
                if (!txnSkipPattern.isEmpty()) {
                    // Turns comma-separated wildcard patterns into one regex alternation
                    txnSkipPattern = txnSkipPattern.replaceAll(",", ")|(");
                    txnSkipPattern = txnSkipPattern.replaceAll("\\*", ".*");
                    txnSkipPattern = "(" + txnSkipPattern + ")";
                    return txnSkipPattern;
                }
            }
        }
        return "";
    }

    public static Object getTransactionConfigByConfigName(Long appId, String configName) {
        AgentConfigInfo agentConfig = getAgentConfigForApplicationId(appId);
        return getTransactionConfig(appId, configName, agentConfig);
    }

    // The return shape depends on configName. transaction.skip.patterns gives the regex String,
    // transaction.grouping.by.position gives a map from a line's first field to its next two
    // fields, and any other present key gives a map from regex to group name. The result is null
    // when the config is absent or empty, the key is missing, or an error occurs.
    public static Object getTransactionConfig(Long applicationId, String configName, AgentConfigInfo appConfig) {
        try {
            if (appConfig == null || appConfig.getAgentSpecificConfig().isEmpty()) {
                return null;
            } else if (configName.contentEquals("transaction.skip.patterns") && (appConfig.getAgentSpecificConfig().containsKey("transaction.skip.patterns"))) {
                String txnSkipPattern = appConfig.getAgentSpecificConfig().get("transaction.skip.patterns").toString();
                if (!txnSkipPattern.isEmpty()) {
                    txnSkipPattern = txnSkipPattern.replaceAll(",", ")|(");
                    txnSkipPattern = txnSkipPattern.replaceAll("\\*", ".*");
                    txnSkipPattern = "(" + txnSkipPattern + ")";
                    return txnSkipPattern;
                }
            } else if (appConfig.getAgentSpecificConfig().containsKey(configName) && configName.equals("transaction.grouping.by.position")) {
                // Each line must split on colons into exactly three parts with the first two
                // non-empty. For example, 2:3:orders maps 2 to [3, orders], while 2::orders or a
                // four-part line is dropped.
                String[] txnGrouping = appConfig.getAgentSpecificConfig().get(configName).toString().split("\n");
                Map<String, String[]> grouping = new HashMap<String, String[]>();
                if (txnGrouping.length <= 0) {
                    return null;
                }
                for (int i = 0; i < txnGrouping.length; i++) {
                    String[] pattern = txnGrouping[i].split(":");
                    String[] positionGrpName = new String[2];
                    if (pattern.length == 3 && pattern[0].length() > 0 && pattern[1].length() > 0) {
                        positionGrpName[0] = pattern[1];
                        positionGrpName[1] = pattern[2];
                        grouping.put(pattern[0], positionGrpName);
                    }
                }
                return grouping;
            } else if (appConfig.getAgentSpecificConfig().containsKey(configName)) {
                String[] txnGrouping = appConfig.getAgentSpecificConfig().get(configName).toString().split("\n");
                Map<String, String> grouping = new HashMap<String, String>();
                if (txnGrouping.length <= 0) {
                    return null;
                }
                String txnGroupPattern = "";
                for (int i = 0; i < txnGrouping.length; i++) {
                    String[] pattern = txnGrouping[i].split("=");
                    if (pattern.length > 1 && !pattern[0].isEmpty()) {
                        pattern[0] = pattern[0].replaceAll("(\\.\\*)|(\\*)", ".*");
                        grouping.put(pattern[0], pattern[1]);
                        txnGroupPattern += (i > 0 ? "|(" : "(") + pattern[0] + ")";
                    }
                }

                return grouping;
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching tansaction config " + " of ::" + configName + " for application id" + applicationId, e);
            return null;
        }

        return null;
    }


    // Raw-data lookup of a parameter id by name, with no cache. A failure is logged and rethrown
    // as RuntimeException.
    public static int getAppParameterIdByName(String appParameterName, long applicationId) {
        int id = -1;
        try {
            String sql = SQLQueryAPI.getSQLString("get.app.param.id.by.name", new Object[]{appParameterName, applicationId});
            id = StringUtils.getAsInteger(SQLQueryAPI.getResultFromColumn(sql, -1, "PARAMID", int.class, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter()));
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception while fetching DB PARAMID by name", e);
            throw new RuntimeException(e);
        }
        return id;
    }

    public static AppParameterInfo getAppParameterInfoById(int appParamId, long applicationId) {
        return getAppParameterInfoById(String.valueOf(appParamId), applicationId);
    }

    // Direct row lookup. When the row is found, the parameter is written into the application's
    // name-to-id and id-to-JSON maps. Returns null when absent or on failure.
    public static AppParameterInfo getAppParameterInfoById(String appParamId, long applicationId) {
        AppParameterInfo appParamInfo = null;
        try {
            String query = SQLQueryAPI.getSQLString("get.app.param.info.by.paramid", new Object[]{appParamId, applicationId});
            Object[] appParamDetails = SQLQueryAPI.getFirstResultAsArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            if (appParamDetails != null) {
                appParamInfo = new AppParameterInfo(appParamDetails);
                APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("APP_PARAMETER_INFO_MAP_NAME_VS_ID", applicationId), appParamInfo.getAppParameterName(), appParamId);
                APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("APP_PARAMETER_INFO_MAP_ID_VS_OBJECT", applicationId), appParamId, appParamInfo.toJSONString());
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching app parameter information for application " + applicationId, e);
        }

        return appParamInfo;
    }

    // Cache-first load of an application's parameter views. On a miss, the rows are cached and the
    // entry for this exact key, possibly null, is returned.
    public static Map getAllAppParameterViewsByApp(Long applicationId, String cacheKeyIndex) {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId(cacheKeyIndex, applicationId);
        Map appParameterViewsMap = null;
        appParameterViewsMap = APMInsightCacheAPI.getMap(cacheKey);
        if ((appParameterViewsMap != null) && (appParameterViewsMap.size() > 0)) {
            return appParameterViewsMap;
        }
        String query = "";
        try {
            query = SQLQueryAPI.getSQLString("get.all.app.param.view.by.app", new Object[]{applicationId});
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Unable to construct query for queryKey :: get.all.app.param.view.by.app", e);
        }
        return (Map) getInfoMap(query, cacheKey).get(cacheKey);
    }

    // Raw-data lookup of a view id by name, with no cache. A failure is rethrown as
    // RuntimeException.
    public static int getAppParameterViewIdByName(String viewName, long applicationId) {
        int id = -1;
        try {
            String sql = SQLQueryAPI.getSQLString("get.app.param.view.id.by.name", new Object[]{viewName, applicationId});
            id = StringUtils.getAsInteger(SQLQueryAPI.getResultFromColumn(sql, -1, "VIEWID", int.class, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter()));
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception while fetching DB VIEW by name", e);
            throw new RuntimeException(e);
        }
        return id;
    }

    public static AppParameterViewInfo getAppParameterViewInfoById(int viewId, long applicationId) {
        return getAppParameterViewInfoById(String.valueOf(viewId), applicationId);
    }

    // Direct row lookup. A found view is written into the application's view name-to-id and
    // id-to-JSON maps. Returns null when absent or on failure.
    public static AppParameterViewInfo getAppParameterViewInfoById(String viewId, long applicationId) {
        AppParameterViewInfo appParamViewInfo = null;
        try {
            String query = SQLQueryAPI.getSQLString("get.app.param.view.info.by.viewid", new Object[]{viewId, applicationId});
            Object[] appParamViewDetails = SQLQueryAPI.getFirstResultAsArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            if (appParamViewDetails != null) {
                appParamViewInfo = new AppParameterViewInfo(appParamViewDetails);
                APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("APP_PARAMETER_VIEW_INFO_MAP_NAME_VS_ID", applicationId), appParamViewInfo.getViewName(), viewId);
                APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("APP_PARAMETER_VIEW_INFO_MAP_ID_VS_OBJECT", applicationId), viewId, appParamViewInfo.toJSONString());
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching app parameter view information for application " + applicationId, e);
        }

        return appParamViewInfo;
    }

    // Uncached read of the first row for the view id. Returns null on failure.
    public static Object[] getViewInfo(int viewId) {
        try {
            String query = SQLQueryAPI.getSQLString("get.app.param.view.info.by.id", new Object[]{viewId});
            return SQLQueryAPI.getFirstResultAsArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching view info for view id ::" + viewId, e);
            return null;
        }
    }

    // Looks in the merged application and default component maps first. If that yields nothing,
    // the default map is checked again on its own. Returns null when neither has the id.
    public static String getComponentNameById(Long applicationId, Long componentId) {
        ComponentInfo compInfo = APMInsightDBUtil.getComponentInfo(applicationId, componentId);
        if (compInfo != null) {
            return compInfo.getComponentName();
        } else {
            Map defaultComponents = APMInsightDBUtil.getDefaultComponentsInfo("APPLICATION_COMP_LIST_ID_VS_OBJECT");
            if (defaultComponents.containsKey(String.valueOf(componentId))) {
                String jsonStr = (String) defaultComponents.get(String.valueOf(componentId));
                compInfo = JSONConverter.getDataAsObject(jsonStr, ComponentInfo.class);
            }
            return compInfo != null ? compInfo.getComponentName() : null;
        }
    }

    // Returns the application's component ids with the given name, as CSV. Cached component JSON
    // is scanned first, and the raw-data database is queried only when that finds no match.
    // Returns null on failure.
    public static String getComponentIdsForType(Long applicationId, String componentName) {
        try {
            Map compInfo = APMInsightDBUtil.getAllComponentsInfoByApp(applicationId, "APPLICATION_COMP_LIST_ID_VS_OBJECT");
            String compIdsCsv = getComponentIdsByName(componentName, compInfo);
            if (!compIdsCsv.isEmpty()) {
                return compIdsCsv;
            }
            String query = SQLQueryAPI.getSQLString("get.componentids.by.componentname", new Object[]{componentName, applicationId});
            List<String> compIds = SQLQueryAPI.getAsList(query, 1, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            return StringUtils.getAsCSV(compIds, false);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching component ids based on type " + applicationId, e);
            return null;
        }
    }

    // Parses each cached JSON value and collects ids whose name equals the argument exactly.
    // Entries that fail to parse or lack a name are logged and skipped.
    public static String getComponentIdsByName(String componentName, Map compInfo) {
        List<String> compIds = new ArrayList<String>();
        for (Object entry : compInfo.keySet()) {
            Object compInfoObj = null;
            ComponentInfo componentInfo = null;
            try {
                compInfoObj = compInfo.get(entry.toString());
                componentInfo = JSONConverter.getDataAsObject(compInfoObj.toString(), ComponentInfo.class);
                if (componentInfo.getComponentName().equals(componentName)) {
                    compIds.add(String.valueOf(componentInfo.getComponentId()));
                }
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.WARNING, "Debug Print : Exception in getting component ids for component name - " + componentName, e);
                APMInsightLogger.getLogger().log(Level.WARNING, "Debug Print : Component details - comp info obj is " + ((compInfoObj == null ? "null" : (compInfoObj.toString() + " ; comp info map is " + (componentInfo == null ? null : componentInfo.toJSONString())))));
            }

        }
        return StringUtils.getAsCSV(compIds, false);
    }

    // Sets the key flag to keyValue for the given transaction id or ids in the raw-data database.
    // Errors are logged only, and no cache entry is touched.
    public static void updateTxnKeyValue(long applicationId, String txnId, int keyValue) {
        try {
            String query = SQLQueryAPI.getSQLString("update.key.transactions", new Object[]{keyValue, applicationId, txnId});
            SQLQueryAPI.executeUpdate(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occured while updating the transaction key value ", e);
        }
    }

    // Deletes the key transaction monitor rows in the default database first, then resets the key
    // flag to 0 in the raw-data database. The two steps run on different databases with no shared
    // transaction, and a failure in the first skips the second.
    public static void updateTxnKeyValueOnDelete(String keyTxnIds, String txnIds) {
        try {
            List<String> deleteQuery = new ArrayList<String>();
            deleteQuery.add(SQLQueryAPI.getSQLString("delete.apm_keytransaction.by_resourceid", new Object[]{keyTxnIds}));
            SQLQueryAPI.executeUpdateSQLsInNONTxn(deleteQuery, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            String updateQuery = SQLQueryAPI.getSQLString("update.key.transaction.bytxnid", new Object[]{0, txnIds});
            SQLQueryAPI.executeUpdate(updateQuery, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in updating key txn value after monitor deletion", e);
        }
    }

    // Writes the new config to every instance of the application: it inserts when the application
    // has no config yet and customizes otherwise. It then caches the config under the application
    // key and each instance key, and queues a config-updated response for each instance's agent. A
    // null config does nothing.
    public static void updateApplicationConfig(ApplicationInfo appInfo, AgentConfigInfo newConfig) {
        Long appId = appInfo.getApplicationId();
        try {
            if (newConfig != null) {
                AgentConfigInfo oldConfig = getAgentConfigForApplicationId(appId);
                String queryName = (oldConfig == null) ? "insert.agentconfig" : "customize.agentconfig";
                InsightUtilApi.writeConfigDataToMultiple(appInfo, appInfo.getInstanceIds(), queryName, newConfig, true);
                String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_CONFIG_INFO", appId);
                APMInsightCacheAPI.addToCache(cacheKey, newConfig.getConfigAsMapForCache());
                Long[] instanceIds = appInfo.getInstanceIds();
                for (Long instanceId : instanceIds) {
                    AgentResponseQueue.add(instanceId, ResponseCode.AGENT_COFIG_UPDATED);
                    APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithId("INSTANCE_CONFIG_INFO", instanceId.longValue()), newConfig.getConfigAsMapForCache());
                }
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occured while updating application config ", e);
        }
    }

    // Clears the key flag for all of the application's transactions, then sets it to 1 for the
    // listed ids, so the list replaces the previous set. An empty list leaves none marked. No
    // cache entries change here.
    public static void markKeyTxns(Long appId, List<Long> newKeyTxnList) {
        try {
            String query = SQLQueryAPI.getSQLString("reset.key.transactions", new Object[]{appId});
            SQLQueryAPI.executeUpdate(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            if (newKeyTxnList.size() > 0) {
                String newKeyTxns = StringUtils.getAsCSV(newKeyTxnList, false);
                String query1 = SQLQueryAPI.getSQLString("update.key.transactions", new Object[]{1, appId, newKeyTxns});
                SQLQueryAPI.executeUpdate(query1, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occured while updating keyTransactions in db", e);
        }
    }

    // Returns an empty list rather than null when the query fails.
    public static List getkeyMonIds(Long applicationId) {
        List keyTxnIds = null;
        try {
            String query = SQLQueryAPI.getSQLString("get.key.txnmon.ids.byapp", new Object[]{applicationId});
            keyTxnIds = SQLQueryAPI.getAsList(query, 1, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occured while fetching keyTransaction monitor ids in db", e);
        }
        return keyTxnIds != null ? keyTxnIds : new ArrayList<>();
    }

    // Removes the ids only from the HTTP and BGT id-to-JSON cache maps. Group maps and name-to-id
    // maps are left as they are.
    public static void updateTransactionList(List<Long> txnIds, Long applicationId) {
        APMInsightLogger.getLogger().log(Level.INFO, "APM Debug Print : Delete transaction list in cache for application id - " + applicationId);
        String cacheKeyHttp = APMInsightCacheAPI.getCacheKeyWithId(TransactionType.HTTP.getCacheKeyNS(), applicationId);
        String cacheKeyBgt = APMInsightCacheAPI.getCacheKeyWithId(TransactionType.BGT.getCacheKeyNS(), applicationId);
        String[] keysArray = txnIds.stream().map(String::valueOf).toArray(String[]::new);
        APMInsightCacheAPI.removeFromMap(cacheKeyHttp, keysArray);
        APMInsightCacheAPI.removeFromMap(cacheKeyBgt, keysArray);
    }

    // Maps each key transaction entry id of every application to that application. The ids are the
    // keys of getAllKeyTxnInfoByApp, which come from the first query column.
    public static HashMap<Long, Long> getKeyTxnIdsForApplicationIds(List<Long> applicationIds) {
        HashMap<Long, Long> txnIdVsAppId = new HashMap<>();
        for (Long appId : applicationIds) {
            Map keyTxnInfoMap = APMInsightDBUtil.getAllKeyTxnInfoByApp(appId);
            if (!keyTxnInfoMap.isEmpty()) {
                List<String> txnIdList = new ArrayList<>(keyTxnInfoMap.keySet());
                for (String txnid : txnIdList) {
                    txnIdVsAppId.put(StringUtils.getAsLong(txnid), appId);
                }
            }
        }
        return txnIdVsAppId;
    }

    public static List<Long> getKeyTxnIds(Long applicationId) {
        try {
            String query = SQLQueryAPI.getSQLString("get.key.transactions", new Object[]{applicationId});
            return SQLQueryAPI.getAsList(query, 1, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occured while fetching keyTransactions list in db", e);
            return new ArrayList<Long>();
        }
    }

    // Rows come from the default database. getKeyAppParamIds reads the second column and
    // getKeyAppParamMonIds the first. Failures give an empty list.
    public static List<Object[]> getKeyAppParams(Long applicationId) {
        try {
            String query = SQLQueryAPI.getSQLString("get.all.app.appparams.by.appid", new Object[]{applicationId});
            return SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occured while fetching appParam list in db", e);
            return new ArrayList<Object[]>();
        }
    }

    // Variant for several applications that keeps only the first column, cast to Long, so that
    // column must arrive as a Long.
    public static List<Long> getKeyAppParams(List<Long> applicationId) {
        try {
            String appIds = StringUtils.getAsCSV(applicationId, false);
            String query = SQLQueryAPI.getSQLString("get.all.app.appparams.by.appid", new Object[]{appIds});
            List<Object[]> result = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            List<Long> keyParams = new ArrayList<>();
            for (Object[] eachAppParam : result) {
                keyParams.add((Long) eachAppParam[0]);
            }
            return keyParams;
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occured while fetching appParam list in db", e);
            return new ArrayList<Long>();
        }
    }

	public static List<Long> getKeyAppParamIds(Long applicationId) {

		List<Object[]> result = getKeyAppParams(applicationId);
		List<Long> keyParams = new ArrayList<Long>();

		for (Object[] eachAppParam : result) {
			keyParams.add((Long) eachAppParam[1]);
		}	

		return keyParams;
	}

	public static List<Long> getKeyAppParamMonIds(Long applicationId) {

		List<Object[]> result = getKeyAppParams(applicationId);
		List<Long> keyParams = new ArrayList<Long>();

		for (Object[] eachAppParam : result) {
			keyParams.add((Long) eachAppParam[0]);
		}	
		return keyParams;
	}

	// Returns an empty map unless the InsightUtilApi user check at the top passes. Otherwise it
	// uses the APPPARAMID_VS_KEYPARAMID cache map, or rebuilds it from getKeyAppParams as second
	// column to first column, both as strings. The rebuilt map is cached only when non-empty, so
	// an application with none is queried on every call.
	public static Map getAllKeyAppParamIdsMap(Long applicationId) {
		if(!InsightUtilApi.isZohoCorpUser()) {
			return new HashMap();
		}

		String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("APPPARAMID_VS_KEYPARAMID", applicationId);
		Map appParamIdMap = APMInsightCacheAPI.getMap(cacheKey);

		if (appParamIdMap == null) {
			appParamIdMap = new HashMap();
		}

		if (appParamIdMap.isEmpty()) {
			try {
				List<Object[]> queryResult = getKeyAppParams(applicationId);
				for (Object[] eachResult : queryResult) {
					appParamIdMap.put(String.valueOf(eachResult[1]), String.valueOf(eachResult[0]));
				}
				if(!appParamIdMap.isEmpty()) {
					APMInsightCacheAPI.addToCache(cacheKey, appParamIdMap);
				}
			}
			catch (Exception e) {
				APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting all the key app param ids for application - "+applicationId, e);
			}
		}
		return appParamIdMap;
	}

	// CSV of the first column of the key transaction name query. Returns an empty string on
	// failure.
	public static String getKeyTxnList(Long applicationId){

		try{ 
			String query = SQLQueryAPI.getSQLString("get.keytransactions.names", applicationId);
			List<String> keyTxns = SQLQueryAPI.getAsList(query, 1, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());			
			return StringUtils.getAsCSV(keyTxns, false);
		}catch(Exception e){
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occured while fetching keyTransactions names in db",e);
		}
		return "";
	}

	// Maps each key transaction name (first column) to the key transaction id held in the cached
	// TransactionInfo for the id in the second column. If any of those transactions is missing
	// from the merged map, the exception that follows leaves the whole result empty.
	public static Map getKeyTxnNameVsId(Long applicationId){

		try{
			String query = SQLQueryAPI.getSQLString("get.keytransactions.names", applicationId);
			ArrayList<Object[]> keyTxns = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
			Map<String, Long> map = new HashMap<String, Long>();
			Map allTxnsInfo = getAllTransactionsByApp(applicationId);
			for(Object[] arr : keyTxns) {
				String jsonStr = (String) allTxnsInfo.get(String.valueOf(arr[1]));
				TransactionInfo transactionInfo = JSONConverter.getDataAsObject(jsonStr, TransactionInfo.class);			
				map.put((String) arr[0], transactionInfo.getKeyTransactionId());			
			}
			return map;

		}catch(Exception e){
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occured while fetching keyTransactions names in db",e);
		}
		return new HashMap();

	}

	// Flattens the instance ids of all applications in map iteration order. Every ApplicationInfo
	// value must be non-null.
	public static List<Long> getAllInstanceIds(Map<Long, ApplicationInfo> applicationInfoMap) {
		List<Long> instanceIds = new ArrayList<Long>();
		for(long appId : applicationInfoMap.keySet()) {
			instanceIds.addAll(applicationInfoMap.get(appId).getInstanceIdsAsList());
		}
		return instanceIds;
	}

	// Inverts the instance lists into a map from instance id to application id. An instance listed
	// under two applications keeps the one iterated last.
	public static Map<Long, Long> getAppIdByInsId(Map<Long, ApplicationInfo> applicationInfoMap) {
		Map<Long, Long> appIdByInsId = new HashMap<Long, Long>();
		for(long appId : applicationInfoMap.keySet()) {
			List<Long> insIds = applicationInfoMap.get(appId).getInstanceIdsAsList();
			for(Long insId : insIds) {
				appIdByInsId.put(insId, appId);
			}
		}
		return appIdByInsId;
	}

	// Uses the per-instance config key. Any failure, including resolving the owning application,
	// is logged and gives null.
	public static AgentConfigInfo getAgentConfigForInstanceId(long instanceId) {
		String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSTANCE_CONFIG_INFO", instanceId);

		try {
			return getAgentConfig(instanceId, cacheKey, getApplicationInfoForInsId(instanceId));
		}catch (Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while getting agent config for instance", e);
			return null;
		}

	}

	public static AgentConfigInfo getAgentConfigForApplicationId(long appId) {
		String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_CONFIG_INFO", appId);
		return getAgentConfig(appId, cacheKey, getApplicationInfo(appId));
	}

	public static AgentConfigInfo getAgentConfigForApplicationId(long appId, ApplicationInfo applicationInfo) {
		String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_CONFIG_INFO", appId);
		return getAgentConfig(appId, cacheKey, applicationInfo);
	}

	// Reads the show-instance-port setting for many resources in batches of 4000 ids; for example,
	// 9000 ids make queries of 4000, 4000 and 1000. A value may come back as Boolean or as a
	// number, where any non-zero number means true. Resources with no row are absent, and a
	// failure is logged and returns the map built so far.
	public static Map<Long, Boolean> getShowInstancePortNumberForResIds(List<Long> resIds) {
		Map<Long, Boolean> resultMap = new HashMap<Long, Boolean>();

		if(resIds == null || resIds.isEmpty()) {
			return resultMap;
		}

		try {
			List<Object[]> resultSet = new ArrayList<Object[]>();
			// Query in batches to keep the id list of each query bounded
			final int batchSize = 4000;
			for (int i = 0; i < resIds.size();){
				final int endIdx = Math.min(i + batchSize, resIds.size());

				String query = SQLQueryAPI.getSQLString("get.show_instance_port_number.byresourceid", StringUtils.getAsCSV(resIds.subList(i,endIdx), false));
				resultSet.addAll(SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter()));

				// The loop advances here, not in the for header, so the next batch starts where
				// this one ended.
				i = endIdx;
			}

			for(Object[] eachResult : resultSet) {
				Long applicationId = StringUtils.getAsLong(eachResult[0]);

				Boolean showInstancePortNumber;
				if(eachResult[1] instanceof Boolean) {
					showInstancePortNumber = (Boolean) eachResult[1];
				} else {
					showInstancePortNumber = StringUtils.getAsInteger(eachResult[1]) != 0;
				}
				resultMap.put(applicationId, showInstancePortNumber);
			}
		}catch (Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching agents config details for appids "+resIds, e);
		}

		return resultMap;
	}

	// Profile configs use their own cache namespace and no application info. getAgentConfig writes
	// them back through the profile overload.
	public static AgentConfigInfo getAgentConfigForAgentConfigProfileId(long profileId) {
		String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("PROFILEID_VS_CONFIG_INFO", profileId);
		return getAgentConfig(profileId, cacheKey, null);
	}

	// Shared cache-first config lookup for the instance, application and profile readers. A cached
	// config marked as in-cache is first written to the store (profile keys by profile id, others
	// through the application info) and re-cached in its stored form. It is still returned if that
	// write fails. On a miss the default database row is loaded and cached; the result is null
	// when there is no row or on failure.
	public static AgentConfigInfo getAgentConfig(long resourceId, String cacheKey, ApplicationInfo appInfo) {
		AgentConfigInfo configInfo = null;
		Map config = APMInsightCacheAPI.getMap(cacheKey);
		if(config != null && !config.isEmpty()) {
			configInfo = new AgentConfigInfo(config);
			if(configInfo.isInCache()) {
				try {
					if(cacheKey.startsWith("PROFILEID_VS_CONFIG_INFO")) {
						InsightUtilApi.writeConfigData(Long.valueOf(resourceId), "customize.agentconfig", configInfo);
					}
					else {
						InsightUtilApi.writeConfigData(appInfo, resourceId, "customize.agentconfig", configInfo);
					}
					APMInsightCacheAPI.addToCache(cacheKey, configInfo.getConfigAsMapForCache());
				} 
				catch (Exception e) {
					APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while updating agent config details", e);
				}
			}
			return configInfo;
		}
		try {
			String query = SQLQueryAPI.getSQLString("get.agentconfig.byresourceid", resourceId);

			Object[] configData = SQLQueryAPI.getFirstResultAsArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
			if(configData != null) {
				configInfo = new AgentConfigInfo(configData);
				APMInsightCacheAPI.addToCache(cacheKey, configInfo.getConfigAsMapForCache());
			}
		}catch (Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching agents config details for cachekey "+cacheKey, e);
		}

		return configInfo;
	}



	// Returns null, not an empty list, when the sub-type has no functions. The list is fixed-size,
	// as Arrays.asList makes it, and query errors propagate.
	public static List<Long> getFunctionIdsBySubType(String subType, long applicationId) throws Exception {

		String query = SQLQueryAPI.getSQLString("get.function.by.subtype", subType, applicationId);
		APMInsightLogger.getLogger().log(Level.FINER, "Query to fetch functionIds from subType is \n" + query);

		String funIds = SQLQueryAPI.getAsCSV(query, 1, ',', false,SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());

		if(funIds.isEmpty()) {
			return null;
		} else {
			return Arrays.asList(StringUtils.getAsLongArrayFromCSV(funIds));
		}
	}

	// Builds the transaction id to key transaction id map (second and first columns, as strings)
	// under TXNID_VS_KEYTXNID; getKeyTxnMonIdForTxnId reads and extends the same map. An empty
	// result is not cached, so it is queried again on the next call.
	public static Map getAllKeyTxnId(Long applicationId) {
		String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("TXNID_VS_KEYTXNID", applicationId);
		Map txnIdMap = APMInsightCacheAPI.getMap(cacheKey);

		if (txnIdMap == null) {
			txnIdMap = new HashMap();
		}

		if (txnIdMap.isEmpty()) {
			try {
				String query = SQLQueryAPI.getSQLString("get.all.key.txns.by.appid", applicationId);
				List<Object[]> queryResult = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
				for (Object[] eachResult : queryResult) {
					txnIdMap.put(String.valueOf(eachResult[1]), String.valueOf(eachResult[0]));
				}
				if(!txnIdMap.isEmpty()) {
					APMInsightCacheAPI.addToCache(cacheKey, txnIdMap);
				}
			}
			catch (Exception e) {
				APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting all the key txn ids for application - "+applicationId, e);
			}
		}
		return txnIdMap;

	}

	// Builds one JSON per application holding a key_transactions list (objects with id,
	// transaction_id and application_id) and a transaction_ids list, from columns 0, 1 and 2.
	// Example: rows (10,100,1) and (11,101,1) give {1:{key_transactions:[{id:10,...},{id:11,...}],
	// transaction_ids:[100,101]}, -1:[10,11]}. On failure the map holds what was built so far,
	// possibly without the -1 entry.
	public static Map<Long, Object> getAllKeyTransactions(List<Long> applicationIds) {
		Map<Long, Object> resultMap = new HashMap<Long, Object>();
		try {
			String query = SQLQueryAPI.getSQLString("get.all.key.txns.by.appid",StringUtils.getAsCSV(applicationIds, false));
			List<Object[]> resultSet = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
			List<Long> keyTxnIdsList = new ArrayList<Long>();
			for (Object[] eachResult : resultSet) {
				Long applicationId = StringUtils.getAsLong(eachResult[2]);
				Long txnId = StringUtils.getAsLong(eachResult[1]);
				Long keyTxnId = StringUtils.getAsLong(eachResult[0]);

				keyTxnIdsList.add(keyTxnId);

				JSONObject json;

				if (resultMap.containsKey(applicationId)) {
					json = (JSONObject)resultMap.get(applicationId);
				} else {
					json = new JSONObject();
				}

				List<JSONObject> keyTxnJsonList;

				if (json.containsKey("key_transactions")) {
					keyTxnJsonList = (ArrayList)json.get("key_transactions");
				} else {
					keyTxnJsonList = new ArrayList();
				}

				List<Long> txnIdList;
				if (json.containsKey("transaction_ids")) {
					txnIdList = (ArrayList)json.get("transaction_ids");
				} else {
					txnIdList = new ArrayList();
				}

				JSONObject keyTxnJson = new JSONObject();
				keyTxnJson.put("id", keyTxnId);
				keyTxnJson.put("transaction_id", txnId);
				keyTxnJson.put("application_id", applicationId);

				keyTxnJsonList.add(keyTxnJson);
				txnIdList.add(txnId);
				// A fresh JSON is stored for each row, but it carries the lists taken from the
				// previous one, so the lists keep growing across rows of the same application.
				JSONObject appJson = new JSONObject();
				appJson.put("key_transactions", keyTxnJsonList);
				appJson.put("transaction_ids", txnIdList);

				resultMap.put(applicationId, appJson);
			}

			// Key -1 holds the ids of all key transactions found
			resultMap.put(-1l, keyTxnIdsList);
		}
		catch (Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting key transactions", e);
		}
		return resultMap;
	}

	// Cache-first lookup: a positive cached id is returned; otherwise the default database is
	// asked and its answer cached. Returns -1 on failure.
	public static Long getAppIdForKeyTxnId(Long txnMonId) {

		Long applicationId = -1L;

		try {

			String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("KEYTXNID_VS_APPID", txnMonId);
			applicationId = StringUtils.getAsLong(APMInsightCacheAPI.getSimpleValue(cacheKey));

			if (applicationId > 0) {
				return applicationId;
			}

			String query = SQLQueryAPI.getSQLString("get.app.id.for.keytxn.id", txnMonId);
			applicationId = (Long) SQLQueryAPI.getFirstValue(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
			APMInsightCacheAPI.addToCache(cacheKey, applicationId);
		}
		catch (Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting Application id for transaction id : "+ txnMonId, e);
		}
		return applicationId;
	}

	// No cache is used here. Returns -1 when the query fails.
	public static Long getAppIdForKeyParamId(Long paramMonId) {

		Long applicationId = -1L;

		try {
			String query = SQLQueryAPI.getSQLString("get.app.id.for.keyparam.id", paramMonId);
			applicationId = (Long) SQLQueryAPI.getFirstValue(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
		}
		catch (Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting Application id for paramId : "+ paramMonId, e);
		}
		return applicationId;
	}

	// Applications whose parameter map is null or empty are left out of the result.
	public static Map getAllAppParamInfoByApp(List<Long> applicationIdList) {
		Map<Long, Map> appIdVsAppParamInfo = new HashMap<Long, Map>();
		for (Long appId : applicationIdList) {
			Map appParamInfo = getAllAppParametersByApp(appId,"APP_PARAMETER_INFO_MAP_ID_VS_OBJECT");
			if(appParamInfo != null && !appParamInfo.isEmpty()) {
				appIdVsAppParamInfo.put(appId, appParamInfo);
			} 
		}
		return appIdVsAppParamInfo;
	}

	// Cache-first lookup: a positive cached transaction id is returned; otherwise the default
	// database answer is cached and returned. Returns -1 on failure.
	public static Long getTxnIdForKeyTxnMon(Long keyTxnId) {

		Long txnId = -1L;

		try {
			String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("KEYTXNID_VS_TXNID", keyTxnId);
			txnId = StringUtils.getAsLong(APMInsightCacheAPI.getSimpleValue(cacheKey));

			if (txnId > 0) {
				return txnId;
			}

			String query = SQLQueryAPI.getSQLString("get.txn.id.for.keytxn.id", keyTxnId);
			txnId = (Long) SQLQueryAPI.getFirstValue(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
			APMInsightCacheAPI.addToCache(cacheKey, txnId);
		}
		catch (Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting transaction id for Key transaction monitor : "+ keyTxnId, e);
		}
		return txnId;
	}

	// Runs one query for all ids and maps the first column to the second. Empty input skips the
	// query and gives an empty map.
	public static Map<Long, Long> getTxnIdMapForKeyTxnMon(List<Long> keyTxnIds) {

		Map<Long, Long> txnIdMap = new HashMap<Long, Long>();

		if (!keyTxnIds.isEmpty()) {
			try {
				String query = SQLQueryAPI.getSQLString("get.txn.ids.for.keytxn.ids", StringUtils.getAsCSV(keyTxnIds, false));
				List<Object[]> queryResult = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());

				if (!queryResult.isEmpty()) {
					for (Object[] eachTxn : queryResult) {
						txnIdMap.put(StringUtils.getAsLong(eachTxn[0]), StringUtils.getAsLong(eachTxn[1]));
					}
				}
			}
			catch (Exception e) {
				APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting transaction ids for Key transaction monitors : "+ keyTxnIds, e);
			}
		}
		return txnIdMap;
	}

	// Reads the application's TXNID_VS_KEYTXNID cache map first. On a miss it queries by
	// transaction id alone and caches only a positive answer. Returns -1 when nothing is found or
	// on failure.
	public static Long getKeyTxnMonIdForTxnId(Long txnId, Long applicationId) {

		Long keyTxnId = -1L;

		try {
			String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("TXNID_VS_KEYTXNID", applicationId);
			keyTxnId = StringUtils.getAsLong(APMInsightCacheAPI.getMapValue(cacheKey, txnId));

			if (keyTxnId > 0) {
				return keyTxnId;
			}

			String query = SQLQueryAPI.getSQLString("get.keytxn.id.by.txnid",  txnId);
			keyTxnId = StringUtils.getAsLong(SQLQueryAPI.getFirstValue(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter()));

			if (keyTxnId > 0) {
				APMInsightCacheAPI.addToMap(cacheKey, String.valueOf(txnId), String.valueOf(keyTxnId));
			}
		}
		catch (Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting key transaction monitor id for transaction id : "+ txnId, e);
		}
		return keyTxnId;
	}

	// Copies the list before intersecting, so the caller's list stays unchanged.
	public static Map<Long, Map> getAllKeyTxnInfoByApp(List<Long> applicationIdList, List<Long> validAppIds) {
		List<Long> appIds = new ArrayList<Long>(applicationIdList);
		appIds.retainAll(validAppIds);
		return getAllKeyTxnInfoByApp(appIds);
	}

	public static Map<Long, Map> getAllKeyTxnInfoByApp(List<Long> applicationIdList) {
		Map<Long, Map> appIdVsKeyTxnInfo = new HashMap<Long, Map>();
		for (Long appId : applicationIdList) {
			Map keyTxnInfoMap = getAllKeyTxnInfoByApp(appId);
			if(!keyTxnInfoMap.isEmpty()) {
				appIdVsKeyTxnInfo.put(appId, keyTxnInfoMap);
			}
		}
		return appIdVsKeyTxnInfo;
	}

	// Maps key transaction id strings (first column) to KeyTransactionInfo JSON, cached under
	// KEYTRANSACTION_INFO_MAP. An empty result is not cached.
	public static Map getAllKeyTxnInfoByApp(Long applicationId) {

		String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("KEYTRANSACTION_INFO_MAP", applicationId);
		Map<String, String> keyTxnInfoMap = APMInsightCacheAPI.getMap(cacheKey);

		if (keyTxnInfoMap == null || keyTxnInfoMap.isEmpty()) {
			keyTxnInfoMap = new HashMap<String, String>();
			try {
				String query = SQLQueryAPI.getSQLString("get.all.key.txns.by.appid",applicationId);
				List<Object[]> result = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
				if (!result.isEmpty()) {
					for (Object[] eachTxn : result) {
						KeyTransactionInfo info = new KeyTransactionInfo(eachTxn);
						keyTxnInfoMap.put(String.valueOf(eachTxn[0]), info.toJSONString());
					}
					APMInsightCacheAPI.addToCache(cacheKey, keyTxnInfoMap);
				}
			}
			catch (Exception e) {
				APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting all key transactions of application - "+ applicationId, e);
			}
		}
		return keyTxnInfoMap;
	}

	// With a positive application id, the application's key transaction map is tried first.
	// Otherwise, or on a miss, the row is read from the default database and cached under the
	// application id taken from that row. Returns null when nothing is found or the read fails.
	public static KeyTransactionInfo getKeyTxnInfo(Long keyTxnId, Long applicationId) {

		String txnIdkey = APMInsightCacheAPI.getCacheKeyWithId("KEYTXNID_VS_TXNID", keyTxnId);
		String cacheKey =  null;

		KeyTransactionInfo info = null;

		if (applicationId > 0) {
			cacheKey = APMInsightCacheAPI.getCacheKeyWithId("KEYTRANSACTION_INFO_MAP", applicationId);
			info = JSONConverter.getDataAsObject(APMInsightCacheAPI.getMapValue(cacheKey, String.valueOf(keyTxnId)),KeyTransactionInfo.class);
		}

		if (info == null) {

			try {
				String query = SQLQueryAPI.getSQLString("get.key.txn.by.id", keyTxnId);
				Object[] result = SQLQueryAPI.getFirstResultAsArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
				info = new KeyTransactionInfo(result);
				// The cache key uses the row's application id, so this works even when the caller
				// passed 0 or a negative id.
				cacheKey = APMInsightCacheAPI.getCacheKeyWithId("KEYTRANSACTION_INFO_MAP", info.getApplicationId());
				APMInsightCacheAPI.addToMap(cacheKey, String.valueOf(keyTxnId), info.toJSONString());
			}
			catch (Exception e) {
				APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting key txn info - "+ keyTxnId, e);
			}
		}
		return info;
	}

	// A positive profile id from the cache selects that profile's config details. Otherwise the
	// key transaction's own configuration comes from InsightUtilApi, and its keytxn_config entry
	// is returned.
	public static Map getTransactionConfig(Long applicationId, Long keyTxnMonId) {
		Long profileId = getTransactionConfigProfileId(applicationId, keyTxnMonId);
		if (profileId > 0l) {
			TransactionConfigInfo configInfo = getTransactionConfigByProfileId(profileId);
			return configInfo != null ? configInfo.getConfigDetails() : null;
		}
		return (Map)InsightUtilApi.getTransactionConfiguration(keyTxnMonId).get("keytxn_config");
	}

	// Reads only the cache. The caller treats a result not above 0 as having no profile.
	public static Long getTransactionConfigProfileId(Long applicationId, Long keyTransactionId) {
		String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("KEYTXN_ID_VS_CONFIG_PROFILE_ID", applicationId);
		return StringUtils.getAsLong(APMInsightCacheAPI.getMapValue(cacheKey, keyTransactionId.toString()));
	}

	// On a cache hit, the inCache flag is taken out of the map and the transaction_config JSON
	// string is parsed. When the flag was true, the config is also written to the store, saved to
	// the default database and re-cached. On a miss, the stored row points at a file path and
	// block id whose content is read, parsed and cached. Returns null when neither path works.
	public static TransactionConfigInfo getTransactionConfigByProfileId(long profileId) {
		TransactionConfigInfo configInfo = null;
		try {
			String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("KEYTXN_PROFILEID_VS_CONFIG_INFO", profileId);
			Map config = APMInsightCacheAPI.getMap(cacheKey);
			if (config != null && !config.isEmpty()) {
				// Boolean.valueOf gives false for a missing flag, so maps without it are not
				// written back.
				boolean inCache = Boolean.valueOf((String) config.remove("inCache"));
				configInfo = new TransactionConfigInfo((JSONObject) new JSONParser().parse((String)config.get("transaction_config")));
				if (inCache) {
					try {
						JSONObject configDetails = InsightUtilApi.writeKeyTxnConfigData(profileId, configInfo);
						String query = SQLQueryAPI.getSQLString("customize.keytxn.config", new Object[] {configDetails.toJSONString(), profileId});
						SQLQueryAPI.executeUpdate(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());

						APMInsightCacheAPI.addToCache(cacheKey, configInfo.getConfigAsMapForCache());
					} catch(Exception e) {
						APMInsightLogger.getLogger().log(Level.SEVERE,"Exception while updating keytxn config details", e);
					}
				}
			} else {
				String query = SQLQueryAPI.getSQLString("get.keytxn.config.details", new Object[] {profileId});
				String configData = (String) (SQLQueryAPI.getFirstValue(query,SQLQueryAPI.getQueryEnvironment().getDefaultAdapter()));
				if (!StringUtils.isEmptyString(configData)) {
					try {
						JSONObject configDetails = (JSONObject) new JSONParser().parse(configData);
						String configStr = InsightUtilApi.readStoredDateFromFile(configDetails.get("filePath").toString(), configDetails.get("blockID").toString(), true);
						configInfo = new TransactionConfigInfo((JSONObject) new JSONParser().parse(configStr));
						APMInsightCacheAPI.addToCache(cacheKey, configInfo.getConfigAsMapForCache());
					} catch (Exception e) {
						APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in updating keytxn configuration in redis." , e);
					}
				}
			}
		} catch (Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE,"Exception while fetching keytxn configuration.",e);
		}
		return configInfo;
	}

	/**
	 * Builds one JSON entry per config profile: the profile's config plus the names of the
	 * transactions using it. Rows whose transaction is not found in the application's transaction
	 * map, and profiles whose config cannot be loaded, are skipped.
	 */
	public static List getAllTxnConfigForApp(Long applicationId, InstanceInfo iInfo) {
		List<JSONObject> txnConfig = new ArrayList<JSONObject>();
		try {
			String query = SQLQueryAPI.getSQLString("get.keytxn.profile.byapp",new Object[] {applicationId});
			List<Object[]> queryResult = SQLQueryAPI.getAsListOfArray(query,SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
			if (queryResult != null) {
				Map<Long, List<String>> profileIdMap = new HashMap<Long, List<String>>();
				// Names come from the merged map of all four transaction kinds. Each profile
				// gathers the names of its transactions in row order.
				Map<String, String> txnInfoMap = getAllTransactionsByApp(applicationId);

				for (Object[] eachRow : queryResult) {
					Long txnId = StringUtils.getAsLong(eachRow[0]);
					Long profileId = StringUtils.getAsLong(eachRow[1]);
					TransactionInfo txnInfo = JSONConverter.getDataAsObject(txnInfoMap.get(txnId.toString()), TransactionInfo.class);
					if (txnInfo != null) {
						List<String> txnNameList = profileIdMap.containsKey(profileId) ? profileIdMap.get(profileId) : new ArrayList<String>();
						txnNameList.add(txnInfo.getTransactionName());
						profileIdMap.put(profileId, txnNameList);
					}
				}

				for (Long profileId : profileIdMap.keySet()) {
					TransactionConfigInfo configInfo = getTransactionConfigByProfileId(profileId);
					if (configInfo == null) {
						continue;
					}
					Map config = configInfo.getConfigDetails();
					// For Java instances the all-traces value is also copied to
					// transaction.all.traces.enabled, on the config map itself.
					if (iInfo.getiType().isJava()) {
						config.put("transaction.all.traces.enabled", config.get("capture.all.traces"));
					}
					JSONObject configJson = new JSONObject();
					configJson.put("config_info", config);
					configJson.put("transactions", profileIdMap.get(profileId));
					txnConfig.add(configJson);
				}
			}
		} catch (Exception e){
			APMInsightLogger.getLogger().log(Level.SEVERE,"Exception in getting the transactions config of application - " + applicationId,e);
		}
		return txnConfig;
	}

	// Per-application cache map from instance id to vulnerable jar text. Only non-empty database
	// values are cached, so an instance with none is queried every time. Returns null on failure.
	public static String getVulnerableJarsForInstance(Long applicationId, Long instanceId){
		try {
			String insVsVulnerableJarsKey = APMInsightCacheAPI.getCacheKeyWithId("INSTANCE_VS_VULNERABLEJARS", applicationId);
			String vulnerableJar = APMInsightCacheAPI.getMapValue(insVsVulnerableJarsKey,instanceId.toString());
			if (vulnerableJar == null) {
				String query = SQLQueryAPI.getSQLString("get.vulnerable.jar.instance", new Object[] {instanceId});
				vulnerableJar =(String)(SQLQueryAPI.getFirstValue(query,SQLQueryAPI.getQueryEnvironment().getDefaultAdapter()));
				if (!StringUtils.isEmptyString(vulnerableJar)) {
					APMInsightCacheAPI.addToMap(insVsVulnerableJarsKey, instanceId.toString(), vulnerableJar);
				}
			}
			return vulnerableJar;
		} catch(Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE,"Exception in getting vulnerable version of instance - " + instanceId);
		}
		return null;
	}

	// Maps instance id to vulnerable jar text for the given instances, skipping null values and
	// the literal Invulnerable. A failure clears any partial result.
	public static Map<String, String> getAllVulnerableJars(List<Long> allInstanceIds) {
		Map<String, String> insVsVulnerableJarList = new HashMap<String, String>();
		try {
			String constructQuery = SQLQueryAPI.getSQLString("get.vulnerable.version.instances", new Object[] { StringUtils.getAsCSV(allInstanceIds, false) });
			ArrayList<Object[]> insVsVulnerableJarDbList = SQLQueryAPI.getAsListOfArray(constructQuery, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());

			for (Object[] vulnerablejar : insVsVulnerableJarDbList) {
				if (vulnerablejar[1] != null && !vulnerablejar[1].toString().equals("Invulnerable")) {
					insVsVulnerableJarList.put(vulnerablejar[0].toString(), vulnerablejar[1].toString());
				}
			}
		} catch(Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE,"Exception in getting vulnerable versions of all instances - " + allInstanceIds,e);
			insVsVulnerableJarList.clear();
		}
		return insVsVulnerableJarList;
	}

	// Reads cached counts in batches of 100, where a value of -1 counts as a miss. The misses are
	// then counted in one query, cached and added to the result. Misses the query does not return
	// are cached as 0 but left out of this call's result. Example: ids [1,2], with only 1 cached
	// and no row for 2, return {1:n} and cache 0 for 2.
	public static Map<Long, Integer> getVulnerableJarsCount(List<Long> applicationIds) {
		Map<Long, Integer> vulnerableJarsCountByApp = new HashMap<Long, Integer>();
		int batchSize = 100;
		List<String> cacheKeys = new ArrayList<>();
		List<Long> filteredAppIds = new ArrayList<>();
		// Cache lookups are done in batches; ids missing from the cache are fetched from the database afterwards
		for (int i = 0; i < applicationIds.size();) {
            int endIdx = Math.min(i + batchSize, applicationIds.size());
            for (Long resourceId : applicationIds.subList(i, endIdx)) {
                cacheKeys.add(APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_VS_VULNERABLE_COUNT", resourceId.longValue()));
            }
            List<String> values = APMInsightCacheAPI.getSimpleValue(cacheKeys.toArray(new String[cacheKeys.size()]));
            // i advances once per value, so each value is matched to the id at the same position
            // as its key.
            for (String value : values) {
                int count = StringUtils.getAsInteger(value);
                if (count != -1) {
                	vulnerableJarsCountByApp.put(applicationIds.get(i), count);
                } else {
                	filteredAppIds.add(applicationIds.get(i));
                }
                ++i;
            }
            cacheKeys.clear();
        }
		try {
			if (!filteredAppIds.isEmpty()) {
				String query = SQLQueryAPI.getSQLString("get.vulnerable.count.applications", new Object[] {StringUtils.getAsCSV(filteredAppIds, false), "Invulnerable"});
				List<Object[]> resultSet = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
				for (Object[] result : resultSet) {
					long appId = StringUtils.getAsLong(result[0]);
					vulnerableJarsCountByApp.put(appId, StringUtils.getAsInteger(result[1]));
					// The count is cached before the id is removed, so the loop below writes 0
					// only for ids the query did not return.
					APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_VS_VULNERABLE_COUNT", appId), result[1]);
					filteredAppIds.remove(Long.valueOf(appId));
				}
				for (long appId : filteredAppIds) {
					APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_VS_VULNERABLE_COUNT", appId), "0");
				}
			}
		} catch(Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE,"Exception in getting the instance count with vulnerable jars in application - " + applicationIds,e);
		}
		return vulnerableJarsCountByApp;
	}

	// Single-application variant: a cached -1 is a miss, which is counted over the given instance
	// ids and cached. Returns -1 on failure.
	public static Long getVulnerableJarsCount(Long applicationId, Long[] instanceIds) {
		try {
			String appVsVulnerableKey = APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_VS_VULNERABLE_COUNT", applicationId);
			Long vulnerableJarCount = StringUtils.getAsLong(APMInsightCacheAPI.getSimpleValue(appVsVulnerableKey));
			if (vulnerableJarCount == -1l) {
				String query = SQLQueryAPI.getSQLString("get.vulnerable.count.application", new Object[] {StringUtils.getAsCSV(instanceIds, false), "Invulnerable"});
				vulnerableJarCount = StringUtils.getAsLong(SQLQueryAPI.getFirstValue(query,SQLQueryAPI.getQueryEnvironment().getDefaultAdapter()));
				APMInsightCacheAPI.addToCache(appVsVulnerableKey, vulnerableJarCount);
			}
			return vulnerableJarCount;
		} catch(Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE,"Exception in getting the instance count with vulnerable jars in application - " + applicationId,e);
			return -1l;
		}
	}

    // Runs the named update on the default database, then caches the environment string for the
    // instance. The cache is written only when the update succeeds.
    public static void setEnvironment(String query, Object[] params, String contextRedis, long instanceId) {
       try {
           String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSTANCEID_VS_ENVIRONMENT_STRING", instanceId);
           query = SQLQueryAPI.getSQLString(query, params);
           SQLQueryAPI.executeUpdate(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
           APMInsightCacheAPI.addToCache(cacheKey, contextRedis);
       } catch (Exception e) {
           APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in setting the environment for instance - " + instanceId, e);
       }
    }

	// The APMINSIGHT_INFO_OBJECT_UPDATED flag makes the clear happen once per application: while
	// the flag is empty, the resource type's cache keys are removed and the flag is set to true.
	// For components, a second user-level flag likewise clears the default component maps once.
	public static void checkAndDeleteInfoCacheKeys(Long applicationId, ResourceType resourceType) {
		try {
			String isUpdatedAppKey = APMInsightCacheAPI.getCacheKeyWithId("APMINSIGHT_INFO_OBJECT_UPDATED", applicationId);
			String isUpdated = (String) APMInsightCacheAPI.getSimpleValue(isUpdatedAppKey);
			if (StringUtils.isEmptyString(isUpdated)) {
				resourceType.removeRelevantCacheKeys(applicationId);
				APMInsightCacheAPI.addToCache(isUpdatedAppKey, "true");
				if (resourceType.equals(ResourceType.COMPONENT)) {
					String isUpdatedClusterKey = APMInsightCacheAPI.getCacheKeyWithApmUserName("APMINSIGHT_INFO_OBJECT_UPDATED");
					isUpdated = (String) APMInsightCacheAPI.getSimpleValue(isUpdatedClusterKey);
					if (StringUtils.isEmptyString(isUpdated)) {
						APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithApmUserName("APPLICATION_COMP_LIST_ID_VS_OBJECT"));
						APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithApmUserName("APPLICATION_COMP_LIST_NAME_VS_OBJECT"));
						APMInsightCacheAPI.addToCache(isUpdatedClusterKey, "true");
					}
				}
			}
		} catch(Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE, "Couldn't clear the info cache keys for - " + applicationId, e);
		}
	}

	// Builds OR conditions over the ids; ids 5 and 7 give (objectid=5 or objectid=7), and the same
	// over memoryleakid. It queries the log store over the last two weeks for object records and
	// removal events, limited to as many results as there are ids. Each object becomes a
	// MemoryLeakInfo, flagged 1 when its id appears in a removal event. Failures are logged and
	// return what was built.
	public static Map<Long, MemoryLeakInfo> getMemoryLeakInfoForIds(List<Long> resourceIds, Long appId) {
		Map<Long, MemoryLeakInfo> leakInfoMap = new HashMap<Long, MemoryLeakInfo>();
		if (resourceIds != null && !resourceIds.isEmpty()) {
			try {
				String objIdCondition = "(", leakIdCondition = "(";
				for (Long resId : resourceIds) {
					objIdCondition += APMInsightConstants.APM_APPLOG_KEYS.objectid.name() + "=" + resId + " or ";
					leakIdCondition += APMInsightConstants.APM_APPLOG_KEYS.memoryleakid.name() + "=" + resId + " or ";
				}
				// Cuts the trailing " or " before closing the bracket.
				objIdCondition = objIdCondition.substring(0, objIdCondition.lastIndexOf(" or ")) + ")";
				leakIdCondition = leakIdCondition.substring(0, leakIdCondition.lastIndexOf(" or ")) + ")";

				Long currTime = System.currentTimeMillis();
                String query = SQLQueryAPI.getSQLString("logs.get.memleak.obj.info.by.id", new Object[] {"s247apmleakobjects", appId, objIdCondition});
                JSONArray logResult = ApplogsQueryAPI.executeMemoryLeakQuery("s247apmleakobjects", query, new Long[] {currTime - 2L * com.calvodex.apminsight.common.APMInsightConstants.ApmTimeUnit.Week.getValue(), currTime}, "DESC", resourceIds.size());
                if (logResult != null && logResult.size() > 0) {
                	APMInsightLogger.getLogger().log(Level.WARNING, "TEST print :: obj info : " + logResult);

                	String objRemovedEventQuery = SQLQueryAPI.getSQLString("logs.get.object.removed.event", new Object[] {"s247apmleakevents", APMInsightConstants.APM_APPLOG_KEYS.applicationid.name(), appId, "apminsight.memoryleak.object.removed", leakIdCondition});
                	JSONArray objRemovedResult = ApplogsQueryAPI.executeMemoryLeakQuery("s247apmleakevents", objRemovedEventQuery, new Long[] {currTime - 2L * com.calvodex.apminsight.common.APMInsightConstants.ApmTimeUnit.Week.getValue(), currTime}, "DESC", resourceIds.size());
                	APMInsightLogger.getLogger().log(Level.WARNING, "TEST print :: obj removed event : " + objRemovedResult);
                	List<Long> removedObjs = new ArrayList<>();
                	// Collects the object ids named in any removal event; the matching entries
                	// below get the removed flag.
                	for (Object eventObj : objRemovedResult) {
                		JSONObject eventJson = (JSONObject) eventObj;
                		removedObjs.add(StringUtils.getAsLong(eventJson.get(APMInsightConstants.APM_APPLOG_KEYS.memoryleakid.name())));
                	}

                	for (Object eachLeakObj : logResult) {
                		JSONObject leakJson = (JSONObject) eachLeakObj;
                		Long objId = StringUtils.getAsLong(leakJson.get(APMInsightConstants.APM_APPLOG_KEYS.objectid.name()));
                		Object[] leakData = new Object[] {
                			objId, leakJson.get(APMInsightConstants.APM_APPLOG_KEYS.objecttype.name()), leakJson.get(APMInsightConstants.APM_APPLOG_KEYS.classname.name()), leakJson.get(APMInsightConstants.APM_APPLOG_KEYS.applicationid.name()), leakJson.get(APMInsightConstants.APM_APPLOG_KEYS.instanceid.name()), leakJson.get(APMInsightConstants.APM_APPLOG_KEYS.description.name()),
                			leakJson.get(APMInsightConstants.APM_APPLOG_KEYS.capturetime.name()), removedObjs.contains(objId) ? 1 : 0
                		};
                		MemoryLeakInfo info = new MemoryLeakInfo(leakData);
                    	APMInsightLogger.getLogger().log(Level.WARNING, "TEST print :: leak info : " + info.getDataAsJSON());
                		leakInfoMap.put(objId, info);
                	}
                } else {
                	APMInsightLogger.getLogger().log(Level.WARNING, "TEST print :: Empty response while fetching object info : " + StringUtils.getAsCSV(resourceIds, false) + " for application : "+appId);
                }
			} catch (Exception e) {
				APMInsightLogger.getLogger().log(Level.SEVERE,"Exception in getting memory leak info for application - " + appId +". Leak ids - "+ StringUtils.getAsCSV(resourceIds, false), e);
			}
		}
		return leakInfoMap;
	}

	// Wraps the string overload, which catches its own errors, so null here means no record or a
	// failure.
	public static MemoryLeakInfo getMemoryLeakInfoById(Long resourceId, Long applicationId) {
		MemoryLeakInfo memInfo = null;
		try {
			memInfo = getMemoryLeakInfoById(String.valueOf(resourceId), applicationId);
		} catch (Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting memory leak info object", e);
		}
		return memInfo;
	}

	// Runs the same two-week log queries for a single id. The removed flag is 1 when any removal
	// event comes back. Returns null when there is no object record, the id does not parse, or a
	// query fails.
	public static MemoryLeakInfo getMemoryLeakInfoById(String resourceId, Long applicationId) {
		try {
			long objectId = Long.parseLong(resourceId.trim());
			Long currTime = System.currentTimeMillis();
            String query = SQLQueryAPI.getSQLString("logs.get.memleak.obj.info.by.id", new Object[] {"s247apmleakobjects", applicationId, APMInsightConstants.APM_APPLOG_KEYS.objectid.name() + "=" + objectId});
            JSONArray logResult = ApplogsQueryAPI.executeMemoryLeakQuery("s247apmleakobjects", query, new Long[] {currTime - 2L * com.calvodex.apminsight.common.APMInsightConstants.ApmTimeUnit.Week.getValue(), currTime}, "DESC", 1);
        	if (logResult != null && logResult.size() > 0) {
        		APMInsightLogger.getClientLogger().log(Level.WARNING, "APM memleak obj :: "+ logResult);
            	String objRemovedEventQuery = SQLQueryAPI.getSQLString("logs.get.object.removed.event", new Object[] {"s247apmleakevents", APMInsightConstants.APM_APPLOG_KEYS.applicationid.name(), applicationId, "apminsight.memoryleak.object.removed", APMInsightConstants.APM_APPLOG_KEYS.memoryleakid.name() + "=" + objectId});
            	JSONArray objRemovedResult = ApplogsQueryAPI.executeMemoryLeakQuery("s247apmleakevents", objRemovedEventQuery, new Long[] {currTime - 2L * com.calvodex.apminsight.common.APMInsightConstants.ApmTimeUnit.Week.getValue(), currTime}, "DESC", 1);

            	JSONObject objJson = (JSONObject) logResult.get(0);
        		Object objId = objJson.get(APMInsightConstants.APM_APPLOG_KEYS.objectid.name());
        		Object[] leakData = new Object[] {
        			objId, objJson.get(APMInsightConstants.APM_APPLOG_KEYS.objecttype.name()), objJson.get(APMInsightConstants.APM_APPLOG_KEYS.classname.name()), objJson.get(APMInsightConstants.APM_APPLOG_KEYS.applicationid.name()), objJson.get(APMInsightConstants.APM_APPLOG_KEYS.instanceid.name()), objJson.get(APMInsightConstants.APM_APPLOG_KEYS.description.name()),
        			objJson.get(APMInsightConstants.APM_APPLOG_KEYS.capturetime.name()), objRemovedResult == null || objRemovedResult.isEmpty() ? 0 : 1
        		};
        		return new MemoryLeakInfo(leakData);
        	} else {
        		APMInsightLogger.getLogger().log(Level.SEVERE, "No obj info for id : "+ resourceId);
        	}
		} catch (Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting memory leak info object", e);
		}
		return null;
	}

    // Drops the instance from the application's detection-enabled map and removes the profiler
    // maps of both the instance and the application, then updates the stored leak metadata.
    public static void disableMemleakProfiling(long appId, long insId) {
        APMInsightCacheAPI.removeFromMap(APMInsightCacheAPI.getCacheKeyWithId("APM_MEMORY_LEAK_DETECTION_ENABLED", appId), String.valueOf(insId));
        APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APM_MEMORY_LEAK_PROFILER_MAP", insId));
        APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APM_MEMORY_LEAK_PROFILER_MAP", appId));
        APMInsightUtil.updateMemoryLeakMeta(appId, insId);
    }

    // Updates the enabled-action list with 0 and the leak metadata with the update time, then
    // removes the objects from the application's object-status cache map.
    public static void updateMemleakObjAsRemoved(Long appId, Long insId, List<Long> objIdList, Long updatedTime) {

        APMInsightUtil.updateEnabledUserActionList(insId, objIdList, 0);
        APMInsightUtil.updateMemoryLeakMeta(appId, insId, objIdList.toArray(new Long[objIdList.size()]), updatedTime);

        APMInsightCacheAPI.removeFromMap(APMInsightCacheAPI.getCacheKeyWithId("APM_MEMORY_LEAK_OBJ_VS_STATUS", appId), objIdList.toArray());
    }
    
    // Normalization defaults to true when there is no config or no normalize.dboperation key.
    public static boolean getDBOperationNormalizationConfig(AgentConfigInfo agentConfig){
    	if(agentConfig !=null){
    		return agentConfig.getAgentSpecificConfig().containsKey("normalize.dboperation") ? StringUtils.getAsBoolean(agentConfig.getAgentSpecificConfig().get("normalize.dboperation")) : true ;
    	}
    	return true;
    }

    // Finds the highest N among instance names of the form Instance_N and caches it under
    // APM_INS_NAME_COUNT; for example, Instance_3 and Instance_7 give 7. A cached -1 means not
    // loaded. The value is computed and cached only when the application info exists, and a result
    // of -1 is reported as 0.
    public static int getInstanceCountWithNewNamePattern(Long applicationId) {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("APM_INS_NAME_COUNT", applicationId);
        Integer count = StringUtils.getAsInteger(APMInsightCacheAPI.getSimpleValue(cacheKey));
        if (count == -1) {
            //it is not loaded
            ApplicationInfo appInfo = getApplicationInfo(applicationId);
            if (appInfo != null && appInfo.getInstances() != null) {//cannot get appInfo for a dropped application. so handling it
                //calculate the count if the value is unloaded
                for (InstanceInfo iInfo : appInfo.getInstances()) {
                    if (iInfo.getInstanceName().startsWith("Instance_")) {
                        // Takes the second underscore-separated part; Instance_7 gives 7.
                        int n = StringUtils.getAsInteger(iInfo.getInstanceName().split("_")[1]);
                        count = n > count ? n : count;
                    }
                }
                APMInsightCacheAPI.addToCache(cacheKey, count);
            }
        }
        return count == -1 ? 0 : count;
    }

    // Increments the cached count in place. Nothing is written to the database.
    public static void incrInstanceNameCount(Long applicationId) {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("APM_INS_NAME_COUNT", applicationId);
        APMInsightCacheAPI.incrementValue(cacheKey);
    }

    public static Map getAllComponentsForApplicationIds(List<Long> applicationIds) {
        return getAllComponentsForApplicationIds(applicationIds, true);
    }

    // Returns component rows keyed by component id. With isHttpRequired true the exclusion list is
    // only -1; otherwise the HTTP component names are excluded. Failures give an empty map.
    public static Map getAllComponentsForApplicationIds(List<Long> applicationIds, boolean isHttpRequired) {
        try {
            String queryName = "get.component.byapp.without.ext";
            String applications = StringUtils.getAsCSV(applicationIds, false);
            final List<String> excludedComponents;
            if(isHttpRequired) {
                excludedComponents = new ArrayList<String>(){{add("-1");}};
            } else {
                excludedComponents = APMInsightConstants.HTTP_COMPONENT_NAMES;
            }
            String query = SQLQueryAPI.getSQLString(queryName, new Object[]{applications, StringUtils.getAsCSV(excludedComponents.toArray(new String[excludedComponents.size()]), true)});
            ArrayList<Object[]> componentInfo = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            Map<Object, Object[]> temp = new HashMap<>();
            for (Object[] component : componentInfo) {
                temp.put(component[0], component);//component_id
            }
            return temp;
        } catch(Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching component details of applications", e);
            return new HashMap<>();
        }
    }

    /**
     *
     * @param timeWindow
     * @param allPartitionInfo
     * @param dtType
     * @param appId
     * @return instance vs list of components
     * @throws Exception
     */
    public static Map<Long, List<Long>> getInstanceVsComponentsList(Long[] timeWindow, Map<Long, List<String>> allPartitionInfo, DataTableType dtType, Long appId) throws Exception {
        // Builds the query over the partition tables listed for this application in
        // allPartitionInfo, within the given window. Exceptions propagate to the caller.
        String lookUpInfo = dtType.getLookupInfo(DataType.RAW, appId);
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookUpInfo, timeWindow);
        List<String> tableNames = allPartitionInfo.get(appId);
        String query = qC.constructQuery("get.all.components.for.instance", tableNames.toArray(new String[tableNames.size()]), new Object[]{null, timeWindow[0], timeWindow[1]}, 0, new String[]{null});
        ArrayList<Object[]> asListOfArray = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        Map<Long, List<Long>> instanceVsComponentsList = new HashMap<>();
        List<Long> appInstanceIds = Arrays.asList(getInstanceIdsForAppId(appId));
        // Each row is (instance id, component id); rows of other applications' instances are
        // skipped. Components are appended per instance in row order, and repeats are kept.
        for (Object[] instanceIdVsComponentId : asListOfArray) {
            Long instanceId = Long.valueOf(instanceIdVsComponentId[0].toString());
            if (!appInstanceIds.contains(instanceId)) {
                continue;
            }
            Long componentId = Long.valueOf(instanceIdVsComponentId[1].toString());
            if (instanceVsComponentsList.containsKey(instanceId)) {
                List<Long> list = instanceVsComponentsList.get(instanceId);
                list.add(componentId);
                instanceVsComponentsList.put(instanceId, list);
            } else {
                instanceVsComponentsList.put(instanceId, new ArrayList<Long>() {{
                    add(componentId);
                }});
            }
        }
        return instanceVsComponentsList;
    }

    /**
     * To update group Display Name of a transactionsGroup based on the txnGroup Id
     *
     * @param applicationId
     * @param transactionId
     * @param updatedDisplayName
     */
    public static void updateGroupName(final long applicationId, long transactionId, String updatedDisplayName) {
        // Renames the group in the raw-data database. Failures are logged only, and no cache entry
        // changes.
        try {
            String query = SQLQueryAPI.getSQLString("update.transactions.group.name", new Object[]{updatedDisplayName, applicationId, transactionId});
            SQLQueryAPI.executeUpdate(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occured while updating the transaction group name value ", e);
        }
    }


    // Stores the new regex in the default database, unlike the group name, which goes to the
    // raw-data database.
    public static void updateTxnGroupRegexPattern(final long applicationId, long keyTransactionId, String updatedRegexPattern) {
        try {
            String query = SQLQueryAPI.getSQLString("update.transactions.group.regex", new Object[]{updatedRegexPattern, applicationId, keyTransactionId});
            SQLQueryAPI.executeUpdate(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occured while updating the transaction group regex value ", e);
        }
    }

    /**
     * To find a list of transactionIds matching the group regex
     *
     * @param applicationId
     * @param regexForGroupingTransactions
     * @param transactionIds
     * @param txnInfoMap
     * @param txnType
     */
    public static void fetchTxnMatchesRegex(final long applicationId, final String regexForGroupingTransactions, final List<Long> transactionIds, Map<String, String> txnInfoMap, TransactionType txnType) {
        // Adds to transactionIds, in place, every transaction of the given type whose whole name
        // matches the regex and is not already listed. Names come from the merged name-to-id map,
        // and types from the JSON in txnInfoMap. A malformed regex is logged and rethrown with
        // index -1.
        final Map<String, String> txnNameVsId = getAllTransactionsByApp(applicationId, true);
        final List<String> transactionList = new ArrayList<>(txnNameVsId.keySet());
        try {
            Pattern pattern = Pattern.compile(regexForGroupingTransactions);
            for (String transaction : transactionList) {
                Long txnId = StringUtils.getAsLong(txnNameVsId.get(transaction));
                TransactionInfo txnInfo = JSONConverter.getDataAsObject(txnInfoMap.get(String.valueOf(txnId)), TransactionInfo.class);
                if (txnInfo != null && txnInfo.getType().equals(String.valueOf(txnType)) && pattern.matcher(transaction).matches() && !transactionIds.contains(txnId))
                    transactionIds.add(txnId);

            }
        } catch (PatternSyntaxException e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception occurs while compiling the regex - malformed regex", e);
            throw new PatternSyntaxException(e.getMessage(), regexForGroupingTransactions, -1);
        }
    }

    /**
     * To get a list of transaction Ids belonging to the same transaction group id
     *
     * @param transactionsGroupId
     * @return
     */
    public static ArrayList<String> getTxnsAssociatedWithGroup(Long transactionsGroupId) {
        ArrayList<String> txnIdLists = new ArrayList<>();
        try {
            String query = SQLQueryAPI.getSQLString("get.transaction.group.bygroupId", new Object[]{transactionsGroupId});
            List<Object[]> queryResult = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            for (Object[] eachResult : queryResult) {
                txnIdLists.add(String.valueOf(eachResult[0]));
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception while retrieving individual transaction ids using transaction group id ", e);

        }
        return txnIdLists;
    }

    /**
     * To get existing txnid vs groupIds mapping
     * @param applicationId
     * @return
     */
    public static Map getAllTxnIdVsGroupIds(Long applicationId) {
        // With no cache entry at all, an empty map is returned without querying. An entry that
        // converts to an empty map triggers a raw-data query, mapping the first column to a list
        // of second-column values as strings, and that result is cached.
        Map<String, List> txnIdVsGroupIds = new HashMap<>();
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("TRANSACTION_GROUP_INFO_MAP_TXNID_VS_GROUPIDS", applicationId);
        if (!APMInsightCacheAPI.isKeyExists(cacheKey)) {
            return txnIdVsGroupIds;
        }
        Map<String, String> cacheResult = APMInsightCacheAPI.getMap(cacheKey);
        txnIdVsGroupIds = StringUtils.convertCacheMap(cacheResult, List.class);
        if (!txnIdVsGroupIds.isEmpty()) {
            return txnIdVsGroupIds;
        }
        try {
            String query = SQLQueryAPI.getSQLString("get.transaction.group.data.byappId", new Object[]{applicationId});
            List<Object[]> queryResult = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            for (Object[] eachResult : queryResult) {
                txnIdVsGroupIds.computeIfAbsent(String.valueOf(eachResult[0]), k -> new ArrayList<>()).add(String.valueOf(eachResult[1]));
            }
            APMInsightCacheAPI.addToCache(cacheKey, txnIdVsGroupIds);
        } catch(Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception in constructing txnid vs groupids map", e);
        }
        return txnIdVsGroupIds;
    }

    /**
     * To insert the matched transaction Ids to the new group
     *
     * @param transactionIds
     * @param applicationId
     * @param txnGroupId
     */
    public static void insertTxnsToTxnGroup(List<Long> transactionIds, final long applicationId, final long txnGroupId) {
        // Inserts one group row per transaction in a single non-transactional batch, then adds the
        // group id to each transaction's group set in the cache.
        try {
            List<String> sqlList = new ArrayList<>();
            String query;
            for (Object eachTransactionId : transactionIds) {
                query = SQLQueryAPI.getSQLString("add.transaction.group", new Object[]{txnGroupId, applicationId, StringUtils.getAsLong(eachTransactionId)});
                sqlList.add(query);
            }
            SQLQueryAPI.executeUpdateSQLsInNONTxn(sqlList, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            updateTransactionVsGroupIDCache(transactionIds, applicationId, new HashSet<>(Collections.singleton(txnGroupId)), Boolean.FALSE);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception in inserting txns to txn group", e);
        }
    }

    /**
     * To delete the matched transaction Ids from the new group
     *
     * @param transactionIds
     * @param applicationId
     * @param txnGroupId
     */
    public static void deleteTxnsFromTxnGroup(List<Object> transactionIds, final long applicationId, final long txnGroupId) {
        // Deletes the group rows in one non-transactional batch. The transaction-to-group cache
        // map is not updated here.
        try {
            List<String> sqlList = new ArrayList<>();
            String query;
            for (Object eachTransactionId : transactionIds) {
                query = SQLQueryAPI.getSQLString("delete.txn.fromtransaction.group", new Object[]{txnGroupId, applicationId, StringUtils.getAsLong(eachTransactionId)});
                sqlList.add(query);
            }
            SQLQueryAPI.executeUpdateSQLsInNONTxn(sqlList, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception in deleting a txns in a group", e);
        }
    }

    /**
     * To delete the transaction Id from the group based on the group id
     *
     * @param keyTxnIds
     * @param txnIds
     */
    public static void updateTxnGroupKeyValueOnDelete(String keyTxnIds, String txnIds) {
        // Deletes the group rows and the group entries of the listed transactions in the raw-data
        // database, then the key transaction monitor rows in the default database. A failure in
        // the first batch skips the second.
        try {
            List<String> deleteQuery = new ArrayList<>();
            deleteQuery.add(SQLQueryAPI.getSQLString("delete.transaction.group", new Object[]{keyTxnIds}));
            deleteQuery.add(SQLQueryAPI.getSQLString("delete.transaction.group.fromwebtxn", new Object[]{txnIds}));
            SQLQueryAPI.executeUpdateSQLsInNONTxn(deleteQuery, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            deleteQuery.clear();
            deleteQuery.add(SQLQueryAPI.getSQLString("delete.apm_keytransaction.by_resourceid", new Object[]{keyTxnIds}));
            SQLQueryAPI.executeUpdateSQLsInNONTxn(deleteQuery, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in deleting txn Group", e);
        }
    }

    /**
     * Update the txn Id vs group Ids mapping
     * @param transactionIds - ids to update
     * @param applicationId
     * @param txnGroupId - group id to update
     * @param toClean - if true clean the txn vs group id mapping
     */
    public static void updateTransactionVsGroupIDCache(List<Long> transactionIds, long applicationId, Set<Long> txnGroupId, Boolean toClean) {
        // Loads the application's transaction-to-group-sets cache map. For each id it either
        // removes the given group ids, dropping the entry once it is empty, or adds them. Example:
        // 7 mapped to {1,2}, cleaning {2} leaves {1}, and cleaning {1} afterwards removes 7. The
        // map is cached again even when no ids were given.
        try {
            String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("TRANSACTION_GROUP_INFO_MAP_TXNID_VS_GROUPIDS", applicationId);
            Map<String, String> cacheResult = APMInsightCacheAPI.getMap(cacheKey);
            Map<String, Set> txnIdVsGroupIds = StringUtils.convertCacheMap(cacheResult, Set.class);
            APMInsightLogger.getLogger().log(Level.INFO, "Fetching all groupids for applicationId :: " + applicationId + " with cache key :: TRANSACTION_GROUP_INFO_MAP_TXNID_VS_GROUPIDS and the map size from cache is :: " + (txnIdVsGroupIds != null? txnIdVsGroupIds.size() : 0));
            if (transactionIds != null && !transactionIds.isEmpty()) {
                for (Long txnId : transactionIds) {
                    // A transaction with no entry gets an empty insertion-ordered set; when
                    // cleaning, that set is removed again right away.
                    Set groupSet = txnIdVsGroupIds.computeIfAbsent(String.valueOf(txnId), k -> new LinkedHashSet<>());
                    if (toClean) {
                        if (txnGroupId != null)
                            groupSet.removeAll(txnGroupId);
                        if (groupSet.isEmpty())
                            txnIdVsGroupIds.remove(String.valueOf(txnId));
                    } else {
                        if (txnGroupId != null && !txnGroupId.isEmpty())
                            groupSet.addAll(txnGroupId);
                    }
                }
            }
            APMInsightCacheAPI.addToCache(cacheKey, txnIdVsGroupIds);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception in updating txnid vs groupids map", e);
        }
    }

    /**
     * To remove group id from the mapping
     * @param appIdVsGroupIds
     */
    public static void removeGroupIdsFromTxnIdVsGroupIdsCache(Map<Long, Set<Long>> appIdVsGroupIds) {
        // For each application, removes the given group ids from every transaction's set, drops
        // emptied entries and re-caches the map. Failures are logged per application, so the
        // others still run.
        for(Map.Entry<Long, Set<Long>> entry : appIdVsGroupIds.entrySet()) {
            Long applicationId = entry.getKey();
            try {
                String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("TRANSACTION_GROUP_INFO_MAP_TXNID_VS_GROUPIDS", applicationId);
                Map<String, String> cacheResult = APMInsightCacheAPI.getMap(cacheKey);
                Map<String, Set> txnIdVsGroupIds = StringUtils.convertCacheMap(cacheResult, Set.class);
                APMInsightLogger.getLogger().log(Level.INFO, "APM Debug : Fetching all groupids for applicationId :: " + applicationId + " with cache key :: TRANSACTION_GROUP_INFO_MAP_TXNID_VS_GROUPIDS and the map size from cache is :: " + (txnIdVsGroupIds != null? txnIdVsGroupIds.size() : 0));
                if (txnIdVsGroupIds != null && !txnIdVsGroupIds.isEmpty()) {
                    Set<Long> groupIds = entry.getValue();
                    Iterator<Map.Entry<String, Set>> iterator = txnIdVsGroupIds.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, Set> groupEntry = iterator.next();
                        groupEntry.getValue().removeAll(groupIds);
                        if(groupEntry.getValue().isEmpty()) {
                            iterator.remove();
                        }
                    }
                    APMInsightCacheAPI.addToCache(cacheKey, txnIdVsGroupIds);
                }
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.WARNING, "Exception in updating txnid vs groupids map", e);
            }

        }
    }

    /**
     * To find whether an instance is added via auto profiler.
     * Uses the value cached on the instance; when it is not set, the value is read from the database,
     * stored on the instance and the application info cache is refreshed.
     *
     * @param insInfo
     * @return true - if the instance is added via auto profiler or no instance is given
     * 		   false - otherwise
     */
    public static boolean isInstanceAddedViaAutoProfiler(InstanceInfo insInfo) {
        boolean addedViaAutoProfiler = true;
        if (insInfo != null) {
            Boolean cachedValue = insInfo.isAddedViaAutoProfiler();
            if (cachedValue == null) {
                addedViaAutoProfiler = checkIfInstanceAddedViaAutoProfilerFromSQL(insInfo.getInstanceId());
                insInfo.setAddedViaAutoProfiler(addedViaAutoProfiler);
                refreshApplicationInfoCache(insInfo.getApplicationId());
            } else {
                addedViaAutoProfiler = cachedValue;
            }
        }
        return addedViaAutoProfiler;
    }

    // True when the rule-name query returns any row for the instance. It is also true by default
    // when the id is null or -1, or when the query fails.
    public static boolean checkIfInstanceAddedViaAutoProfilerFromSQL(Long instanceId) {
        boolean addedViaAutoProfiler = true;
        try {
            if (instanceId != null && instanceId != -1) {
                String insIdString = "(" + instanceId + ")";
                String query = SQLQueryAPI.getSQLString("get.rule.names.and.puids.of.instances", new Object[]{insIdString});
                List rows = SQLQueryAPI.getAsList(query, 1, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
                addedViaAutoProfiler = rows != null && !rows.isEmpty();
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while checking whether the instance is added via auto profiler. insId :: " + instanceId, e);
        }
        return addedViaAutoProfiler;
    }

    // Collects dependency_id values from the instance's latest log records and resolves them to
    // CPE URIs. Returns an empty map when the id is not positive, nothing is found, or a fetch
    // fails.
    public static Map<String, String> getDependencyCPEUriList(long instanceId) throws Exception {
        Map<String, String> dependencyList = new HashMap<>();
        if (instanceId > 0) {
            try {
                JSONObject response = getExistingDependencyIds(instanceId);
                Set<String> dependencyIds = new HashSet<>();
                if (response != null && response.containsKey("values")) {
                    JSONArray values = (JSONArray) response.get("values");
                    for (Object obj : values) {
                        JSONObject depObj = (JSONObject) obj;
                        dependencyIds.add(depObj.get("dependency_id").toString());
                    }
                }
                if (dependencyIds.size() > 0) {
                    return AVMUtilApi.getCPEUriForDependencyIds(dependencyIds);
                }
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching dependency_ids for instance " + instanceId, e);
            }
        }

        return dependencyList;
    }

    // Same collection as getDependencyCPEUriList, resolved to package URLs instead.
    public static Map<String, String> getDependencyPurlList(long instanceId) throws Exception {
        Map<String, String> dependencyList = new HashMap<>();
        if (instanceId > 0) {
            try {
                JSONObject response = getExistingDependencyIds(instanceId);
                Set<String> dependencyIds = new HashSet<>();
                if (response != null && response.containsKey("values")) {
                    JSONArray values = (JSONArray) response.get("values");
                    for (Object obj : values) {
                        JSONObject depObj = (JSONObject) obj;
                        dependencyIds.add(depObj.get("dependency_id").toString());
                    }
                }
                if (dependencyIds.size() > 0) {
                    return AVMUtilApi.getPurlForDependencyIds(dependencyIds);
                }
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching dependency_ids for instance " + instanceId, e);
            }
        }

        return dependencyList;
    }

	// Queries dependency ids over a window from one minute before the instance's last insert time
	// to now, with result range 1-1000. Returns an empty JSON when there is no positive last
	// insert time or on failure.
	public static JSONObject getExistingDependencyIds(Long instanceId){
        JSONObject dependencyList = new JSONObject();
        Long lastInsertTime = AVMUtilApi.getLastInsertTime(instanceId);
        if(lastInsertTime>0L){
            try{
                Long[] timeWindow = new Long[]{lastInsertTime - com.calvodex.apminsight.common.APMInsightConstants.ApmTimeUnit.Minute.getValue(),
                        System.currentTimeMillis()};
                Object[] queryParams = new Object[]{"s247apmavmdependencies",instanceId,lastInsertTime};
                String query = SQLQueryAPI.getSQLString("avm.get.dependencyids.list",queryParams).trim(); 
                dependencyList = ApplogsQueryAPI.executeAVMQuery(query,timeWindow,"1-1000");
            } catch(Exception e){
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching existing dependency list for instance "+instanceId,e);
            }
        }
        return dependencyList;
    }
	
	// Same window and range as getExistingDependencyIds, using the dependency list query.
	public static JSONObject getExistingDependencyList(Long instanceId){
        JSONObject dependencyList = new JSONObject();
        Long lastInsertTime = AVMUtilApi.getLastInsertTime(instanceId);
        if(lastInsertTime>0L){
            try{
                Long[] timeWindow = new Long[]{lastInsertTime - com.calvodex.apminsight.common.APMInsightConstants.ApmTimeUnit.Minute.getValue(),
                        System.currentTimeMillis()};
                Object[] queryParams = new Object[]{"s247apmavmdependencies",instanceId,lastInsertTime};
                String query = SQLQueryAPI.getSQLString("avm.get.dependency.list",queryParams).trim(); 
                dependencyList = ApplogsQueryAPI.executeAVMQuery(query,timeWindow,"1-1000");
            } catch(Exception e){
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching existing dependency list for instance"+instanceId,e);
            }
        }
        return dependencyList;
    }
	
	// Reads the current user's daily AVM dependency partition table; a null user id means the
	// actual user. Each row maps the dependency id to its first-detected time and vulnerability
	// status.
	public static Map<String,JSONObject> getAVMExistingDependencyList(Long userId,Long instanceId,Set<String> newDependencyList){
        Map<String,JSONObject> depIds = new HashMap<>();
        try{
            if(userId == null)
            {
                userId = InsightUtilApi.getActualUserId();
            }
            String tableName = DefaultPartitionHandler.getCurrentUserPartitionTable(APMDataTableType.AVM_APP_DEP_LIST, DataType.DAILY, userId);
            String query = SQLQueryAPI.getSQLString("get.existing.dependency.id.list",new Object[]{tableName,instanceId,StringUtils.getAsCSV(newDependencyList.toArray(),false)});
            List<Object[]> resultSet = SQLQueryAPI.getAsListOfArray(query,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            if(resultSet!=null && resultSet.size()>0){
                JSONObject obj = new JSONObject();
                for(Object[] result:resultSet){
                    obj = new JSONObject();
                    obj.put(APMInsightConstants.AVM_TOP_BAND_KEYS.FIRST_DETECTED_TIME.getClientKey(),result[1].toString());
                    obj.put(APMInsightConstants.AVM_TOP_BAND_KEYS.VULNERABILITY_STATUS.getClientKey(),result[2].toString());
                    depIds.put(result[0].toString(),obj);
                }
            }
        } catch(Exception e){
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching existing dependency list for instance"+instanceId,e);
        }
        return depIds;
    }
	
	// Returns one JSON per row holding the application, instance and dependency ids as strings.
	public static JSONArray getDependencyList(Long userId,Set<String> dependencyIds){
        JSONArray depArray = new JSONArray();
        try{
            if(userId == null)
            {
                userId = InsightUtilApi.getActualUserId();
            }
            String tableName = DefaultPartitionHandler.getCurrentUserPartitionTable(APMDataTableType.AVM_APP_DEP_LIST, DataType.DAILY, userId);
            String query = SQLQueryAPI.getSQLString("get.dependency.list",new Object[]{tableName,StringUtils.getAsCSV(dependencyIds.toArray(),false)});
            List<Object[]> resultSet = SQLQueryAPI.getAsListOfArray(query,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            if(resultSet!=null && resultSet.size()>0){
                JSONObject obj = new JSONObject();
                for(Object[] result:resultSet){
                    obj = new JSONObject();
                    obj.put(APMInsightConstants.AVM_CLIENT_KEYS.app_id,result[0].toString());
                    obj.put(APMInsightConstants.AVM_APPLOGS_KEYS.instance_id,result[1].toString());
                    obj.put(APMInsightConstants.AVM_APPLOGS_KEYS.dependency_id,result[2].toString());
                    depArray.add(obj);
                }
            }
        } catch(Exception e){
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching existing dependency list(getDependencyList) for user: "+userId,e);
        }
        return depArray;
    }
	
	// Returns the first column of the matching rows, or an empty list on failure.
	public static List getExistingDepIdsIfExist(Long userId,Set<String> dependencyIds){
        List depIds = new ArrayList();
        try{
            if(userId == null)
            {
                userId = InsightUtilApi.getActualUserId();
            }
            String tableName = DefaultPartitionHandler.getCurrentUserPartitionTable(APMDataTableType.AVM_APP_DEP_LIST, DataType.DAILY, userId);
            String query = SQLQueryAPI.getSQLString("get.existing.dependency.list.if.exist",new Object[]{tableName,StringUtils.getAsCSV(dependencyIds.toArray(),false)});
            depIds = SQLQueryAPI.getAsList(query,1,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            } catch(Exception e){
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching existing dependency list(If exists) for user"+userId,e);
        }
        return depIds;
    }
	
	// Returns the first column of rows matching any of the instances and dependencies, from the
	// user's daily table.
	public static List getAVMDependencyListForMultipleInstance(Long userId,List<Long> instanceIds,Set<String> dependencyList){
        List depIds = new ArrayList();
        try {
            if(userId == null)
            {
                userId = InsightUtilApi.getActualUserId();
            }
            String tableName = DefaultPartitionHandler.getCurrentUserPartitionTable(APMDataTableType.AVM_APP_DEP_LIST, DataType.DAILY, userId);
            String query = SQLQueryAPI.getSQLString("get.dependency.id.list.for.instances",new Object[]{tableName,StringUtils.getAsCSV(instanceIds.toArray(),false),StringUtils.getAsCSV(dependencyList.toArray(),false)});
            depIds = SQLQueryAPI.getAsList(query,1,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching existing dependency list for instances for user"+userId,e);
        }
        return depIds;
    }
	
	// Maps the first column to the second for each row, both as strings.
	public static JSONObject getDependencyFilepath(Long userId,Long instanceId,Set<String> dependencyList){
        JSONObject depFPObj = new JSONObject();
        try {
            if(userId == null)
            {
                userId = InsightUtilApi.getActualUserId();
            }
            String tableName = DefaultPartitionHandler.getCurrentUserPartitionTable(APMDataTableType.AVM_APP_DEP_LIST, DataType.DAILY, userId);
            String query = SQLQueryAPI.getSQLString("get.dependency.filepath",new Object[]{tableName,instanceId,StringUtils.getAsCSV(dependencyList.toArray(),false)});
            List<Object[]> resultSet = SQLQueryAPI.getAsListOfArray(query,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            for(Object[] result:resultSet){
                depFPObj.put(result[0].toString(),result[1].toString());
            }
        } catch(Exception e){
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching existing dependency list for instance"+instanceId,e);
        } 
        return depFPObj;
    }
	
	// Maps each dependency id to the set of application ids that reported it in the window, from
	// the current user's daily table.
	public static Map<String,Set<String>> getVulDepIds(Long[] timeWindow){
	        Map<String,Set<String>> vulDepIds = new HashMap<>();
	        try{
	                Long userId = InsightUtilApi.getActualUserId();
	                String tableName = DefaultPartitionHandler.getCurrentUserPartitionTable(APMDataTableType.AVM_APP_DEP_LIST, DataType.DAILY, userId);
	                String query = SQLQueryAPI.getSQLString("get.vulnerable.library.ids",new Object[]{tableName,timeWindow[0],timeWindow[1]});
	                List<Object[]> resultSet = SQLQueryAPI.getAsListOfArray(query,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
	                if(resultSet!=null && resultSet.size()>0){
	                        for(Object[] result:resultSet){ 
	                                String appId = result[0].toString();
	                                String depId = result[1].toString();
	                                if(vulDepIds.containsKey(depId)){
	                                        Set<String> appSet = vulDepIds.get(depId);
	                                        appSet.add(appId);
	                                        vulDepIds.put(depId,appSet);
	                                } else {
	                                        Set<String> appSet = new HashSet<>();
	                                        appSet.add(appId);
	                                        vulDepIds.put(depId,appSet);
	                                }
	                        }
	                        
	                }
	        } 
	        catch(Exception e){
	                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching vulnerable dependency ids",e);
	        }
	        return vulDepIds;
	    }
	
	// Returns the first column of rows for the given dependency ids; an empty list on failure.
	public static List getAppIdsByDepIds(Long userId,Set<String> newDependencyList){
        List appIds = new ArrayList();
        try{
            if(userId == null)
            {
                userId = InsightUtilApi.getActualUserId();
            }
            String tableName = DefaultPartitionHandler.getCurrentUserPartitionTable(APMDataTableType.AVM_APP_DEP_LIST, DataType.DAILY, userId);
            String query = SQLQueryAPI.getSQLString("get.appids.by.depids",new Object[]{tableName,StringUtils.getAsCSV(newDependencyList.toArray(),false)});
            appIds = SQLQueryAPI.getAsList(query,1,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } catch(Exception e){
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching app ids by dependencyids for user " + userId, e);
        }
        return appIds;
    }
	
	// Inverse grouping of getVulDepIds: maps each application id to its set of dependency ids.
	public static Map<String,Set<String>> getVulAppIds(Long[] timeWindow){
        Map<String,Set<String>> vulAppIds = new HashMap<>();
        try{
                Long userId = InsightUtilApi.getActualUserId();
                String tableName = DefaultPartitionHandler.getCurrentUserPartitionTable(APMDataTableType.AVM_APP_DEP_LIST, DataType.DAILY, userId);
                String query = SQLQueryAPI.getSQLString("get.vulnerable.library.ids",new Object[]{tableName,timeWindow[0],timeWindow[1]});
                List<Object[]> resultSet = SQLQueryAPI.getAsListOfArray(query,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
                if(resultSet!=null && resultSet.size()>0){
                        for(Object[] result:resultSet){ 
                                String appId = result[0].toString();
                                String depId = result[1].toString();
                                if(vulAppIds.containsKey(appId)){
                                	Set<String> depSet = vulAppIds.get(appId);
                                	depSet.add(depId);
                                	vulAppIds.put(appId,depSet);
                                } else {
                                	Set<String> depSet = new HashSet<>();
                                	depSet.add(depId);
                                    vulAppIds.put(appId,depSet);
                                }
                        }
                        
                }
        } 
        catch(Exception e){
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching vulnerable dependency ids",e);
        }
        return vulAppIds;
    }
	
	// Merges close times per dependency across rows; -1 means still open and wins over any time.
	// Examples: 100 then 200 keeps 200, 200 then 100 keeps 200, 100 then -1 gives -1, and -1 then
	// 200 gives -1. Equal times leave the entry unchanged.
	public static Map<String,Long> getVulDepIdsByAppId(Long userId,Long appId,Long[] timeWindow){
        Map<String,Long> depIds = new HashMap<>();
        try{
            if(userId == null)
            {
                userId = InsightUtilApi.getActualUserId();
            }
            String tableName = DefaultPartitionHandler.getCurrentUserPartitionTable(APMDataTableType.AVM_APP_DEP_LIST, DataType.DAILY, userId);
            String query = SQLQueryAPI.getSQLString("get.depids.by.appid",new Object[]{tableName,appId,timeWindow[0],timeWindow[1]});
            List<Object[]> resultSet = SQLQueryAPI.getAsListOfArray(query,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            if(resultSet!=null && resultSet.size()>0){
                for(Object[] result:resultSet){ 
                    String depId=result[0].toString();
                    Long vulnerabilityclosetime = Long.parseLong(result[2].toString());
                    if(depIds.containsKey(depId)){
                        Long closetime = depIds.get(depId);
                        if(Long.compare(vulnerabilityclosetime,closetime)>0 && !closetime.equals(-1L)){
                            depIds.put(depId,vulnerabilityclosetime);
                        } else if(Long.compare(closetime,vulnerabilityclosetime)>0 && !vulnerabilityclosetime.equals(-1L)){
                            depIds.put(depId,closetime);
                        }else if(closetime.equals(-1L) || vulnerabilityclosetime.equals(-1L)){
                            // -1 marks a vulnerability that is still open
                            depIds.put(depId,-1L);
                        }
                    }else{
                        depIds.put(depId,vulnerabilityclosetime);
                    }
                }
            }
        }
        
        catch(Exception e){
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching dependencyids by app ids for user " + userId, e);
        }
        return depIds;
    }
	
	// Unlike the application variant, rows are not merged: the last row for a dependency wins.
	public static Map<String,Long> getVulDepIdsByInstanceId(Long userId,Long instanceId,Long[] timeWindow){
        Map<String,Long> depIds = new HashMap<>();
        try{
            if(userId == null)
            {
                userId = InsightUtilApi.getActualUserId();
            }
            String tableName = DefaultPartitionHandler.getCurrentUserPartitionTable(APMDataTableType.AVM_APP_DEP_LIST, DataType.DAILY, userId);
            String query = SQLQueryAPI.getSQLString("get.depids.by.instanceid",new Object[]{tableName,instanceId,timeWindow[0],timeWindow[1]});
            List<Object[]> resultSet = SQLQueryAPI.getAsListOfArray(query,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            if(resultSet!=null && resultSet.size()>0){
                for(Object[] result:resultSet){ 
                    String depId=result[0].toString();
                    Long vulnerabilityclosetime = Long.parseLong(result[2].toString());
                    depIds.put(depId,vulnerabilityclosetime);
                }
            }
        }
        
        catch(Exception e){
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching dependencyids by instance id for user " + userId, e);
        }
        return depIds;
    }
	
	// Ids missing from the application info map are left out. On failure, the names added so far
	// are returned.
	public static JSONObject getApplicationNames(List<Long> applicationIds) {
		JSONObject appNames = new JSONObject();
		try {
			Map<Long, ApplicationInfo> applicationInfoMap = getAllApplicationInfo(applicationIds);
			for (Long appId : applicationInfoMap.keySet()) {
				appNames.put(String.valueOf(appId), applicationInfoMap.get(appId).getApplicationName());
			}
		} catch (Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE,
					"Exception in getting application names for ids - " + StringUtils.getAsCSV(applicationIds, false),
					e);
		}
		return appNames;
	}
	
	// Uses the type of the first listed instance for the whole application.
	public static JSONObject getInstanceTypeByAppId(List<Long> applicationIds) {
		JSONObject appTypes = new JSONObject();
		try {
			Map<Long, ApplicationInfo> applicationInfoMap = getAllApplicationInfo(applicationIds);
			for (Long appId : applicationInfoMap.keySet()) {
				appTypes.put(String.valueOf(appId), applicationInfoMap.get(appId).getInstances()[0].getiType().name());
			}
		} catch (Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE,
					"Exception in getting application/agent type for ids - "
							+ StringUtils.getAsCSV(applicationIds, false),
					e);
		}
		return appTypes;
	}
	
	// Reports the current agent version for the first instance's type, not the version that
	// instance runs.
	public static JSONObject getAgentVersionByAppId(List<Long> applicationIds) {
		JSONObject appVersions = new JSONObject();
		try {
			Map<Long, ApplicationInfo> applicationInfoMap = getAllApplicationInfo(applicationIds);
			for (Long appId : applicationInfoMap.keySet()) {
				appVersions.put(String.valueOf(appId), applicationInfoMap.get(appId).getInstances()[0].getiType().getCurrentAgentVersion());
			}
		} catch (Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE,
					"Exception in getting application/agent version for ids - "
							+ StringUtils.getAsCSV(applicationIds, false),
					e);
		}
		return appVersions;
	}
	
	// Returns all dependency rows of the instance from the user's daily table, or an empty list on
	// failure.
	public static List<Object[]> getInstanceDependencyList(Long userId,Long instanceId){
        List<Object[]> dependencyList = new ArrayList<>();
        try{
            if(userId == null)
            {
                userId = InsightUtilApi.getActualUserId();
            }
            String tableName = DefaultPartitionHandler.getCurrentUserPartitionTable(APMDataTableType.AVM_APP_DEP_LIST, DataType.DAILY, userId);
            String query = SQLQueryAPI.getSQLString("get.dependency.list.by.instance.id",new Object[]{tableName,instanceId});
            dependencyList = SQLQueryAPI.getAsListOfArray(query,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } catch(Exception e){
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting dependency list for instance id - " + instanceId,e);
        }
        return dependencyList;
    }
	
	// Deletes the instance's rows from the current user's daily dependency table. Errors are
	// logged only.
	public static void deleteAVMInstanceDependencyDetails(Long userId,Long appId,Long instanceId){
        try {
            if(userId == null)
            {
                userId = InsightUtilApi.getActualUserId();
            }
            String tableName = DefaultPartitionHandler.getCurrentUserPartitionTable(APMDataTableType.AVM_APP_DEP_LIST, DataType.DAILY, userId);
            String query = SQLQueryAPI.getSQLString("delete.instance.dependency.details",new Object[]{tableName,appId,instanceId});
            SQLQueryAPI.executeUpdate(query,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } catch(Exception e){
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in deleting dependency list for instance id - " + instanceId,e);
        }
    }
	
	// Returns the dependency ids still open for the instance, first column only, for the actual
	// user.
	public static List getVulDepIdsByInstanceId(Long instanceId){
        List vulDepIds = new ArrayList();
        try{
                Long userId = InsightUtilApi.getActualUserId();
                String tableName = DefaultPartitionHandler.getCurrentUserPartitionTable(APMDataTableType.AVM_APP_DEP_LIST, DataType.DAILY, userId);
                String query = SQLQueryAPI.getSQLString("get.open.dependency.list.by.instanceId",new Object[]{tableName,instanceId});
                vulDepIds = SQLQueryAPI.getAsList(query,1,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } 
        catch(Exception e){
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching open vulnerable dependency ids by instanceId",e);
        }
        return vulDepIds;
    }
	
	// Drops the application's entry from the user-scoped info map and its own info object, then
	// calls getApplicationInfo. That call misses both and reloads through getAllApplicationInfo,
	// where only ids missing from the map are fetched. An id that is null or not above 0 is
	// ignored.
	public static void refreshApplicationInfoCache(Long appId)
    {
        if(appId == null || appId <= 0){
            return;
        }
        String mapKey = APMInsightCacheAPI.getCacheKeyWithUserId("APPLICATION_INFO_MAP");
        APMInsightCacheAPI.removeFromMap(mapKey,appId);

        String appKey = APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_INFO_OBJECT", appId);
        APMInsightCacheAPI.removeFromCache(appKey);
        getApplicationInfo(appId);
    }
	
	  // Reads capture.all.traces from the agent-specific info. Returns false when there is no
	  // config.
	  public static boolean isAllTracesEnabled(AgentConfigInfo agentConfig){
        if(agentConfig!=null)
            return StringUtils.getAsBoolean(agentConfig.getAgentSpecificInfo().getConfigValue("capture.all.traces"));
        else
            return false;
    }
}
