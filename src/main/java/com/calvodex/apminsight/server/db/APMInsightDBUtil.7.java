package com.calvodex.apminsight.server.db;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.APMInsightCacheKeys;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.avm.AVMUtilApi;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.dao.TransactionType;
import com.calvodex.apminsight.server.util.APMInsightUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Static helpers that read and update the raw-data and default databases and keep the related
 * cache entries in step with them.
 */
public class APMInsightDBUtil implements APMInsightCacheKeys {

    /**
     * Clears the leak-detection state at both levels: the instance's entry in the application's
     * enabled map, and the profiler maps keyed by the instance id and by the application id. The
     * memory leak meta is updated only after the cache entries are gone.
     */
    public static void disableMemleakProfiling(long appId, long insId) {
        APMInsightCacheAPI.removeFromMap(APMInsightCacheAPI.getCacheKeyWithId("APM_MEMORY_LEAK_DETECTION_ENABLED", appId), String.valueOf(insId));
        APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APM_MEMORY_LEAK_PROFILER_MAP", insId));
        APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APM_MEMORY_LEAK_PROFILER_MAP", appId));
        APMInsightUtil.updateMemoryLeakMeta(appId, insId);
    }

    /**
     * Sets the enabled user action state to 0 for these object ids, records their removal with
     * updatedTime in the memory leak meta, and then drops them from the application's object
     * status map.
     */
    public static void updateMemleakObjAsRemoved(Long appId, Long insId, List<Long> objIdList, Long updatedTime) {

        APMInsightUtil.updateEnabledUserActionList(insId, objIdList, 0);
        APMInsightUtil.updateMemoryLeakMeta(appId, insId, objIdList.toArray(new Long[objIdList.size()]), updatedTime);

        APMInsightCacheAPI.removeFromMap(APMInsightCacheAPI.getCacheKeyWithId("APM_MEMORY_LEAK_OBJ_VS_STATUS", appId), objIdList.toArray(new String[objIdList.size()]));
    }
    
    public static boolean getDBOperationNormalizationConfig(AgentConfigInfo agentConfig){
    	if(agentConfig !=null){
    		// A missing agent config or a missing "normalize.dboperation" key both mean
    		// normalization is on.
    		return agentConfig.getAgentSpecificConfig().containsKey("normalize.dboperation") ? StringUtils.getAsBoolean((Object) agentConfig.getAgentSpecificConfig().get("normalize.dboperation")) : true ;
    	}
    	return true;
    }

    /**
     * Returns the highest N found among instance names of the form "Instance_N", cached per
     * application. A cached value of -1 is treated as not loaded. For example, names Instance_3,
     * Instance_7 and web1 give 7.
     */
    public static int getInstanceCountWithNewNamePattern(Long applicationId) {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("APM_INS_NAME_COUNT", applicationId);
        Integer count = StringUtils.getAsInteger(APMInsightCacheAPI.getSimpleValue(cacheKey));
        if (count == -1) {
            //it is not loaded
            ApplicationInfo appInfo = getApplicationInfo(applicationId);
            // A dropped application has no info, so nothing is cached and 0 is returned. The next
            // call tries again.
            if (appInfo != null && appInfo.getInstances() != null) {//cannot get appInfo for a dropped application. so handling it
                //calculate the count if the value is unloaded
                for (InstanceInfo iInfo : appInfo.getInstances()) {
                    if (iInfo.getInstanceName().startsWith("Instance_")) {
                        int n = StringUtils.getAsInteger(iInfo.getInstanceName().split("_")[1]);
                        // The count starts at -1, so any parsed N of 0 or more replaces it. If no
                        // name matches, -1 is cached, and every later call recomputes and returns
                        // 0.
                        count = n > count ? n : count;
                    }
                }
                APMInsightCacheAPI.addToCache(cacheKey, count);
            }
        }
        return count == -1 ? 0 : count;
    }

    /**
     * Only the cached counter changes. No instance row is touched.
     */
    public static void incrInstanceNameCount(Long applicationId) {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("APM_INS_NAME_COUNT", applicationId);
        APMInsightCacheAPI.incrementValue(cacheKey);
    }

    public static Map getAllComponentsForApplicationIds(List<Long> applicationIds) {
        return getAllComponentsForApplicationIds(applicationIds, true);
    }

    public static Map getAllComponentsForApplicationIds(List<Long> applicationIds, boolean isHttpRequired) {
        try {
            String queryName = "get.component.byapp.without.ext";
            String applications = StringUtils.getAsCSV(applicationIds, false);
            final List<String> excludedComponents;
            // When HTTP components are wanted, the exclusion list holds only "-1" instead of the
            // HTTP component names.
            if(isHttpRequired) {
                excludedComponents = new ArrayList<String>(){{add("-1");}};
            } else {
                excludedComponents = APMInsightConstants.HTTP_COMPONENT_NAMES;
            }
            String query = SQLQueryAPI.getSQLString(queryName, new Object[]{applications, StringUtils.getAsCSV(excludedComponents.toArray(new String[excludedComponents.size()]), true)});
            ArrayList<Object[]> componentInfo = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            Map<Object, Object[]> temp = new HashMap<>();
            // Rows are keyed by their first column, the component id. A repeated id keeps the last
            // row.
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
        String lookUpInfo = dtType.getLookupInfo(DataType.RAW, appId);
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookUpInfo, timeWindow);
        // allPartitionInfo must hold an entry for appId. Only the partitions listed there are
        // queried.
        List<String> tableNames = allPartitionInfo.get(appId);
        String query = qC.constructQuery("get.all.components.for.instance", tableNames.toArray(new String[tableNames.size()]), new Object[]{null, timeWindow[0], timeWindow[1]}, 0, new String[]{null});
        ArrayList<Object[]> asListOfArray = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        Map<Long, List<Long>> instanceVsComponentsList = new HashMap<>();
        // Each row is (instance id, component id). Components are appended per instance in row
        // order, and repeats are kept.
        for (Object[] instanceIdVsComponentId : asListOfArray) {
            Long instanceId = Long.valueOf(instanceIdVsComponentId[0].toString());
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
        try {
            String query = SQLQueryAPI.getSQLString("update.transactions.group.name", new Object[]{updatedDisplayName, applicationId, transactionId});
            SQLQueryAPI.executeUpdate(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occured while updating the transaction group name value ", e);
        }
    }


    public static void updateTxnGroupRegexPattern(final long applicationId, long keyTransactionId, String updatedRegexPattern) {
        try {
            String query = SQLQueryAPI.getSQLString("update.transactions.group.regex", new Object[]{updatedRegexPattern, applicationId, keyTransactionId});
            // Unlike the group name update, this runs on the default adapter rather than the
            // raw-data adapter.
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
        final Map<String, String> txnNameVsId = getAllTransactionsByApp(applicationId, true);
        final List<String> transactionList = new ArrayList<>(txnNameVsId.keySet());
        try {
            // The whole transaction name must match, because matches() is used and not find(). A
            // transaction is taken only if its TransactionInfo in txnInfoMap has a type equal to
            // txnType's string form. transactionIds works as an accumulator: ids already in it are
            // not added again.
            Pattern pattern = Pattern.compile(regexForGroupingTransactions);
            for (String transaction : transactionList) {
                Long txnId = StringUtils.getAsLong(txnNameVsId.get(transaction));
                TransactionInfo txnInfo = (TransactionInfo) JSONConverter.getDataAsObject(txnInfoMap.get(String.valueOf(txnId)), TransactionInfo.class);
                if (txnInfo != null && txnInfo.getType().equals(String.valueOf(txnType)) && pattern.matcher(transaction).matches() && !transactionIds.contains(txnId))
                    transactionIds.add(txnId);

            }
        } catch (PatternSyntaxException e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception occurs while compiling the regex - malformed regex", e);
            // A malformed regex is logged and rethrown with the pattern attached and an index of
            // -1, so the caller can report which regex failed.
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
        // Ids are returned as strings. On failure the list is empty.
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
        Map<String, List> txnIdVsGroupIds = new HashMap<>();
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("TRANSACTION_GROUP_INFO_MAP_TXNID_VS_GROUPIDS", applicationId);
        // If the cache key is missing, an empty map is returned without reading the database. The
        // database is read only when the key exists but its map is empty.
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
                // Rows are (txn id, group id). They are grouped per txn id, so one transaction can
                // belong to several groups.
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
        try {
            List<String> sqlList = new ArrayList<>();
            String query;
            // One insert per transaction. The batch runs outside a transaction, so a failure part
            // way can leave some rows inserted.
            for (Object eachTransactionId : transactionIds) {
                query = SQLQueryAPI.getSQLString("add.transaction.group", new Object[]{txnGroupId, applicationId, StringUtils.getAsLong(eachTransactionId)});
                sqlList.add(query);
            }
            SQLQueryAPI.executeUpdateSQLsInNONTxn(sqlList, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            // The cache is updated only after the inserts succeed. Any exception skips this step.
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
        try {
            List<String> sqlList = new ArrayList<>();
            String query;
            // Only rows are deleted here. The txn id vs group ids cache is left as it is.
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
        try {
            List<String> deleteQuery = new ArrayList<>();
            // keyTxnIds and txnIds are placed into the queries as given, so they must already be
            // in the form the queries expect.
            deleteQuery.add(SQLQueryAPI.getSQLString("delete.transaction.group", new Object[]{keyTxnIds}));
            deleteQuery.add(SQLQueryAPI.getSQLString("delete.transaction.group.fromwebtxn", new Object[]{txnIds}));
            SQLQueryAPI.executeUpdateSQLsInNONTxn(deleteQuery, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            deleteQuery.clear();
            // The key transaction rows live behind the default adapter and are deleted only after
            // the raw-data deletes succeed. If the first batch throws, this step does not run.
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
        try {
            String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("TRANSACTION_GROUP_INFO_MAP_TXNID_VS_GROUPIDS", applicationId);
            Map<String, String> cacheResult = APMInsightCacheAPI.getMap(cacheKey);
            Map<String, Set> txnIdVsGroupIds = StringUtils.convertCacheMap(cacheResult, Set.class);
            APMInsightLogger.getLogger().log(Level.INFO, "Fetching all groupids for applicationId :: " + applicationId + " with cache key :: TRANSACTION_GROUP_INFO_MAP_TXNID_VS_GROUPIDS and the map size from cache is :: " + (txnIdVsGroupIds != null? txnIdVsGroupIds.size() : 0));
            if (transactionIds != null && !transactionIds.isEmpty()) {
                for (Long txnId : transactionIds) {
                    // A LinkedHashSet keeps group ids in the order they were added. A clean on an
                    // unknown txn id creates an empty set that is removed again right away.
                    Set groupSet = txnIdVsGroupIds.computeIfAbsent(String.valueOf(txnId), k -> new LinkedHashSet<>());
                    if (toClean) {
                        // A null txnGroupId on clean removes nothing, but an already empty entry
                        // is still dropped.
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
        // Each application is handled on its own, so a failure for one does not stop the others.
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
                        // Transactions left with no group are removed through the iterator, which
                        // is safe while iterating.
                        if(groupEntry.getValue().isEmpty()) {
                            iterator.remove();
                        }
                    }
                    // The map is written back only when the cache held entries for this
                    // application.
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
        // A null instance counts as added via auto profiler.
        boolean addedViaAutoProfiler = true;
        if (insInfo != null) {
            Boolean cachedValue = insInfo.isAddedViaAutoProfiler();
            if (cachedValue == null) {
                // The database answer is stored on the instance, and the application info cache is
                // refreshed, so later calls skip the query.
                addedViaAutoProfiler = checkIfInstanceAddedViaAutoProfilerFromSQL(insInfo.getInstanceId());
                insInfo.setAddedViaAutoProfiler(addedViaAutoProfiler);
                refreshApplicationInfoCache(insInfo.getApplicationId());
            } else {
                addedViaAutoProfiler = cachedValue;
            }
        }
        return addedViaAutoProfiler;
    }

    public static boolean checkIfInstanceAddedViaAutoProfilerFromSQL(Long instanceId) {
        // The result defaults to true. A null id, an id of -1, or a failed query all give true.
        boolean addedViaAutoProfiler = true;
        try {
            if (instanceId != null && instanceId != -1) {
                // The id is wrapped in parentheses as a one-item list for the query.
                String insIdString = "(" + instanceId + ")";
                String query = SQLQueryAPI.getSQLString("get.rule.names.and.puids.of.instances", new Object[]{insIdString});
                List rows = SQLQueryAPI.getAsList(query, 1, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
                // An instance counts as added via auto profiler when at least one rule row exists
                // for it. The query fetches at most one row.
                addedViaAutoProfiler = rows != null && !rows.isEmpty();
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while checking whether the instance is added via auto profiler. insId :: " + instanceId, e);
        }
        return addedViaAutoProfiler;
    }

    public static Map<String, String> getDependencyCPEUriList(long instanceId) throws Exception {
        Map<String, String> dependencyList = new HashMap<>();
        // A non-positive id gives an empty map without any lookup.
        if (instanceId > 0) {
            try {
                JSONObject response = getExistingDependencyIds(instanceId);
                Set<String> dependencyIds = new HashSet<>();
                // Distinct dependency_id values are collected from the "values" array of the
                // response.
                if (response != null && response.containsKey("values")) {
                    JSONArray values = (JSONArray) response.get("values");
                    for (Object obj : values) {
                        JSONObject depObj = (JSONObject) obj;
                        dependencyIds.add(depObj.get("dependency_id").toString());
                    }
                }
                // With no ids, the AVM lookup is skipped and the empty map is returned. Failures
                // are logged and also give the empty map.
                if (dependencyIds.size() > 0) {
                    return AVMUtilApi.getCPEUriForDependencyIds(dependencyIds);
                }
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching dependency_ids for instance " + instanceId, e);
            }
        }

        return dependencyList;
    }

    /**
     * Same flow as getDependencyCPEUriList, but it resolves package URLs instead of CPE URIs.
     */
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

}
