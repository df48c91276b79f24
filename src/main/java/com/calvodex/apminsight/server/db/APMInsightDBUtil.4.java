package com.calvodex.apminsight.server.db;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.response.ResponseCode;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.APMInsightCacheKeys;
import com.calvodex.apminsight.server.AgentResponseQueue;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.AppParameterInfo;
import com.calvodex.apminsight.server.dao.AppParameterViewInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.ComponentInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.TransactionType;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class APMInsightDBUtil implements APMInsightCacheKeys {


    /**
     * A null resIds means every application id. The query name is derived from the type, so a
     * short name "XY" gives "get.apps.by.xy.usage". Any failure returns an empty map, which looks
     * the same as no usage rows.
     */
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

    public static Map getAllAppParametersByApp(Long applicationId, String cacheKeyIndex) {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId(cacheKeyIndex, applicationId);
        Map appParametersMap = null;
        appParametersMap = APMInsightCacheAPI.getMap(cacheKey);
        // A cached map that is empty counts as a miss, so an app with no parameters is queried
        // again on every call. The returned map is read back from getInfoMap under the same cache
        // key.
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

    public static String getSkipTxnPattern(Long applicationId) {
        AgentConfigInfo appConfig = getAgentConfigForApplicationId(applicationId);
        if (appConfig != null && !appConfig.getAgentSpecificConfig().isEmpty()) {
            if (appConfig.getAgentSpecificConfig().containsKey("transaction.skip.patterns")) {
                String txnSkipPattern = appConfig.getAgentSpecificConfig().get("transaction.skip.patterns").toString();
                if (!txnSkipPattern.isEmpty()) {
                    // Turns comma-separated wildcard patterns into one regex alternation
                    txnSkipPattern = txnSkipPattern.replaceAll(",", ")|(");
                    txnSkipPattern = txnSkipPattern.replaceAll("\\*", ".*");
                    // Example: "a*,b" becomes "a*)|(b", then "a.*)|(b", and finally "(a.*)|(b)".
                    // Other regex characters pass through unescaped, and spaces around commas stay
                    // inside their alternative.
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

    /**
     * The result type depends on configName. "transaction.skip.patterns" gives a regex String
     * built as in getSkipTxnPattern. "transaction.grouping.by.position" gives Map<String,
     * String[]>. Any other key that is present gives Map<String, String> from pattern regex to
     * group name. Null is returned when the config is missing or empty, the key is absent, the
     * skip value is empty, or anything throws. A null configName throws at contentEquals once a
     * config is present.
     */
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
                String[] txnGrouping = appConfig.getAgentSpecificConfig().get(configName).toString().split("\n");
                Map<String, String[]> grouping = new HashMap<String, String[]>();
                // split drops trailing empty strings, so a value made only of newlines, such as
                // "\n\n", gives a zero-length array and returns null. An empty value gives one
                // empty line and so an empty map.
                if (txnGrouping.length <= 0) {
                    return null;
                }
                for (int i = 0; i < txnGrouping.length; i++) {
                    String[] pattern = txnGrouping[i].split(":");
                    String[] positionGrpName = new String[2];
                    // Each line must be "key:position:group", e.g. "a:2:g" maps "a" to {"2", "g"}.
                    // Because split drops trailing empties, "a:2:" has two parts and is skipped,
                    // so the group part is never empty. Lines with other part counts are skipped
                    // silently, and a repeated key keeps the last line.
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
                    // A line needs a non-empty left side and at least one "=". "a=" splits to one
                    // part and is skipped. With "a=b=c" only "b" is kept as the value. A repeated
                    // left side keeps the last line.
                    if (pattern.length > 1 && !pattern[0].isEmpty()) {
                        // Both "*" and ".*" become ".*", so "a.*" is not turned into "a..*". For
                        // example, "x*=G" stores "x.*" -> "G".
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

    public static AppParameterInfo getAppParameterInfoById(String appParamId, long applicationId) {
        AppParameterInfo appParamInfo = null;
        try {
            String query = SQLQueryAPI.getSQLString("get.app.param.info.by.paramid", new Object[]{appParamId, applicationId});
            Object[] appParamDetails = SQLQueryAPI.getFirstResultAsArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            if (appParamDetails != null) {
                appParamInfo = new AppParameterInfo(appParamDetails);
                APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("APP_PARAMETER_INFO_MAP_NAME_VS_ID", applicationId), appParamInfo.getAppParameterName(), appParamId);
                // Two cache maps are filled under the id string as passed in, one name to id and
                // one id to JSON. The int overload therefore shares keys with the String one. The
                // cache is written only when a row is found. Failures are logged and give null.
                APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("APP_PARAMETER_INFO_MAP_ID_VS_OBJECT", applicationId), appParamId, appParamInfo.toJSONString());
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching app parameter information for application " + applicationId, e);
        }

        return appParamInfo;
    }

    public static Map getAllAppParameterViewsByApp(Long applicationId, String cacheKeyIndex) {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId(cacheKeyIndex, applicationId);
        Map appParameterViewsMap = null;
        appParameterViewsMap = APMInsightCacheAPI.getMap(cacheKey);
        // Same cache-first rule as getAllAppParametersByApp: an empty cached map is queried again.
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

    public static AppParameterViewInfo getAppParameterViewInfoById(String viewId, long applicationId) {
        AppParameterViewInfo appParamViewInfo = null;
        try {
            String query = SQLQueryAPI.getSQLString("get.app.param.view.info.by.viewid", new Object[]{viewId, applicationId});
            Object[] appParamViewDetails = SQLQueryAPI.getFirstResultAsArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            if (appParamViewDetails != null) {
                appParamViewInfo = new AppParameterViewInfo(appParamViewDetails);
                APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("APP_PARAMETER_VIEW_INFO_MAP_NAME_VS_ID", applicationId), appParamViewInfo.getViewName(), viewId);
                // Same two-map caching as for app parameters: view name to id, and id to JSON.
                APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("APP_PARAMETER_VIEW_INFO_MAP_ID_VS_OBJECT", applicationId), viewId, appParamViewInfo.toJSONString());
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching app parameter view information for application " + applicationId, e);
        }

        return appParamViewInfo;
    }

    /**
     * The lookup is by view id alone, without an application id. The method returns null on
     * failure.
     */
    public static Object[] getViewInfo(int viewId) {
        try {
            String query = SQLQueryAPI.getSQLString("get.app.param.view.info.by.id", new Object[]{viewId});
            return SQLQueryAPI.getFirstResultAsArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching view info for view id ::" + viewId, e);
            return null;
        }
    }

    public static String getComponentNameById(Long applicationId, Long componentId) {
        ComponentInfo compInfo = APMInsightDBUtil.getComponentInfo(applicationId, componentId);
        if (compInfo != null) {
            return compInfo.getComponentName();
        } else {
            // This is the fallback when the app has no such component: the default components map,
            // keyed by id string, is checked. The method returns null if neither source has it.
            Map defaultComponents = APMInsightDBUtil.getDefaultComponentsInfo("APPLICATION_COMP_LIST_ID_VS_OBJECT");
            if (defaultComponents.containsKey(String.valueOf(componentId))) {
                String jsonStr = (String) defaultComponents.get(String.valueOf(componentId));
                compInfo = (ComponentInfo) JSONConverter.getDataAsObject(jsonStr, ComponentInfo.class);
            }
            return compInfo != null ? compInfo.getComponentName() : null;
        }
    }

    /**
     * Cached components are tried first, and the database only when no cached entry matches. The
     * method returns null on failure, not an empty CSV.
     */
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

    /**
     * Each map value is a JSON string parsed into ComponentInfo. A malformed or null entry is
     * logged and skipped, so one bad entry does not stop the rest. Keys are looked up by
     * toString(). compInfo itself must be non-null.
     */
    public static String getComponentIdsByName(String componentName, Map compInfo) {
        List<String> compIds = new ArrayList<String>();
        for (Object entry : compInfo.keySet()) {
            Object compInfoObj = null;
            ComponentInfo compInfoMap = null;
            try {
                compInfoObj = compInfo.get(entry.toString());
                compInfoMap = (ComponentInfo) JSONConverter.getDataAsObject(compInfoObj.toString(), ComponentInfo.class);
                if (compInfoMap.getComponentName().equals(componentName)) {
                    compIds.add(String.valueOf(compInfoMap.getComponentId()));
                }
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.WARNING, "Debug Print : Exception in getting component ids for component name - " + componentName, e);
                APMInsightLogger.getLogger().log(Level.WARNING, "Debug Print : Component details - comp info obj is " + ((compInfoObj == null ? "null" : (compInfoObj.toString() + " ; comp info map is " + (compInfoMap == null ? null : compInfoMap.toJSONString())))));
            }

        }
        return StringUtils.getAsCSV(compIds, false);
    }

    public static void updateTxnKeyValue(long applicationId, String txnId, int keyValue) {
        try {
            String query = SQLQueryAPI.getSQLString("update.key.transactions", new Object[]{keyValue, applicationId, txnId});
            SQLQueryAPI.executeUpdate(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occured while updating the transaction key value ", e);
        }
    }

    /**
     * The delete runs on the default adapter outside a transaction, and the reset to 0 runs on the
     * raw data adapter. The two are not atomic: if the update fails, the deleted rows stay
     * deleted. Errors are logged, not thrown.
     */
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

    /**
     * The insert or customize query is chosen by whether a config already exists. The write
     * happens before the cache and queue are touched, so if it throws, neither the cache nor any
     * agent is told. A failure partway through the loop leaves later instances without the queued
     * response or the cache entry. A null newConfig makes this a no-op.
     */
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

    /**
     * The reset comes first so that transactions dropped from the list lose their key flag. An
     * empty list therefore leaves the app with no key transactions. The two updates are separate
     * statements, so a failure in the second leaves every transaction reset.
     */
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

    public static List getkeyMonIds(Long applicationId) {
        List keyTxnIds = null;
        try {
            String query = SQLQueryAPI.getSQLString("get.key.txnmon.ids.byapp", new Object[]{applicationId});
            keyTxnIds = SQLQueryAPI.getAsList(query, 1, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occured while fetching keyTransaction monitor ids in db", e);
        }
        // Never returns null; a failure or null result gives an empty list.
        return keyTxnIds != null ? keyTxnIds : new ArrayList<>();
    }

    /**
     * The ids are removed from both the HTTP and BGT maps, so the caller need not know a
     * transaction's type. Only the cache is changed.
     */
    public static void updateTransactionList(List<Long> txnIds, Long applicationId) {
        APMInsightLogger.getLogger().log(Level.INFO, "APM Debug Print : Delete transaction list in cache for application id - " + applicationId);
        String cacheKeyHttp = APMInsightCacheAPI.getCacheKeyWithId(TransactionType.HTTP.getCacheKeyNS(), applicationId);
        String cacheKeyBgt = APMInsightCacheAPI.getCacheKeyWithId(TransactionType.BGT.getCacheKeyNS(), applicationId);
        String[] keysArray = txnIds.stream().map(String::valueOf).toArray(String[]::new);
        APMInsightCacheAPI.removeFromMap(cacheKeyHttp, keysArray);
        APMInsightCacheAPI.removeFromMap(cacheKeyBgt, keysArray);
    }

    /**
     * If the same transaction id appears under several applications, the last application in the
     * list wins.
     */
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

    public static List<Object[]> getKeyAppParams(Long applicationId) {
        try {
            String query = SQLQueryAPI.getSQLString("get.all.app.appparams.by.appid", new Object[]{applicationId});
            return SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occured while fetching appParam list in db", e);
            return new ArrayList<Object[]>();
        }
    }

    /**
     * The same query key as the single-id overload, given a CSV of ids.
     */
    public static List<Long> getKeyAppParams(List<Long> applicationId) {
        try {
            String appIds = StringUtils.getAsCSV(applicationId, false);
            String query = SQLQueryAPI.getSQLString("get.all.app.appparams.by.appid", new Object[]{appIds});
            List<Object[]> result = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            List<Long> keyParams = new ArrayList<>();
            for (Object[] eachAppParam : result) {
                // The first column must come back as Long. Any other type makes the cast throw,
                // which is caught and yields an empty list.
                keyParams.add((Long) eachAppParam[0]);
            }
            return keyParams;
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occured while fetching appParam list in db", e);
            return new ArrayList<Long>();
        }
    }

}
