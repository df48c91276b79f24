package com.calvodex.apminsight.server.db;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.APMInsightCacheKeys;
import com.calvodex.apminsight.server.I18NHandlerApi;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.attributes.AttributeAndThresholdAPI;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.AppParameterInfo;
import com.calvodex.apminsight.server.dao.AppParameterViewInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.ComponentInfo;
import com.calvodex.apminsight.server.dao.DBOperationInfo;
import com.calvodex.apminsight.server.dao.ExceptionInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.dao.TransactionType;
import com.calvodex.apminsight.server.util.InsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import org.json.simple.JSONObject;

@SuppressWarnings({"rawtypes", "unchecked"})
public class APMInsightDBUtil implements APMInsightCacheKeys {


    private static Map updateInfoMapToCache(String cacheKey, List<Object[]> rows) {

        Map infoMaps = new ConcurrentHashMap();
        Map tempMap = new ConcurrentHashMap();

        if (rows != null && rows.size() > 0) {
        	
            if (cacheKey.startsWith("INSTANCE_CONFIG_INFO")) {
                for (Object[] row : rows) {
                	long id = StringUtils.getAsLong(row[0].toString());
                	String configInfoCacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSTANCE_CONFIG_INFO", id);
                    AgentConfigInfo configInfo = new AgentConfigInfo(row);
                    infoMaps.put(configInfoCacheKey, configInfo.getConfigAsMapForCache());
                    tempMap.put(configInfoCacheKey, configInfo);
                }
                // Only the config maps go to the cache. The returned map holds the AgentConfigInfo
                // objects themselves, keyed by their per-id cache key.
                addToCache(infoMaps, cacheKey);
                return tempMap;
            } else if (cacheKey.startsWith("APPLICATION_CONFIG_INFO")) {
                for (Object[] row : rows) {
                	long id = StringUtils.getAsLong(row[0].toString());
                	String configInfoCacheKey = APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_CONFIG_INFO", id);
                    AgentConfigInfo configInfo = new AgentConfigInfo(row);
                    infoMaps.put(configInfoCacheKey, configInfo.getConfigAsMapForCache());
                    tempMap.put(configInfoCacheKey, configInfo);
                }
                addToCache(infoMaps, cacheKey);
                return tempMap;
            } else if (cacheKey.startsWith("TRANSACTION_INFO_MAP") || cacheKey.startsWith("BG_TRANSACTION_INFO_MAP")
                    ||cacheKey.startsWith("BG_TRANSACTION_GROUP_INFO_MAP")||cacheKey.startsWith("TRANSACTION_GROUP_INFO_MAP")) {
                for (Object[] row : rows) {
                	// A row that fails to parse or cache is logged and skipped, so the other
                	// transactions still load. The other branches have no such guard, and one bad
                	// row ends the whole call.
                	try {
                		TransactionInfo transaction = new TransactionInfo(row);
                    
                    	// For Site24x7 key transactions, resolve the key transaction monitor id.
                    	if(transaction.getKeytransaction() > 0 && InsightUtil.COLLECTORNAME.SITE24X7.equals(InsightUtilApi.getCollectorName())) {
                    	    transaction.setKeyTransactionId(getKeyTxnMonIdForTxnId(transaction.getTransactionId(), transaction.getApplicationId()));
                    	}
                    
	                    String tranxInfoMapKey = null;
	                    String tranxNameVsIdMapKey = null;
	                    // The transaction type picks which pair of per-application maps receives
	                    // the row. Any type other than BGT, BGT_GROUP or HTTP_GROUP goes to the
	                    // plain transaction maps.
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

	                    appendToExistingMap(infoMaps, tranxInfoMapKey, String.valueOf(transaction.getTransactionId()), transaction.toJSONString());
	                    appendToExistingMap(tempMap, tranxNameVsIdMapKey, transaction.getTransactionName(), String.valueOf(transaction.getTransactionId()));
                	}catch(Exception e) {
                		APMInsightLogger.getLogger().log(Level.WARNING, "Exception while processing transaction info for cache key :: "+cacheKey, e);
                	}
                }
            } else if (cacheKey.startsWith("DBOPERATION_INFO_MAP")) {
                for (Object[] row : rows) {
                    DBOperationInfo dbOperation = new DBOperationInfo(row);
                    
                    String dbOperationInfoMapKey = APMInsightCacheAPI.getCacheKeyWithId("DBOPERATION_INFO_MAP_ID_VS_OBJECT", dbOperation.getApplicationId());
					String dbOpnIdVsNameMapKey = APMInsightCacheAPI.getCacheKeyWithId("DBOPERATION_INFO_MAP_NAME_VS_ID", dbOperation.getApplicationId());

                    appendToExistingMap(infoMaps, dbOperationInfoMapKey, String.valueOf(dbOperation.getOperationId()), dbOperation.toJSONString());
                    // Operations are named by operation and table, for example "SELECT/orders",
                    // because one operation name can repeat across tables.
                    appendToExistingMap(tempMap, dbOpnIdVsNameMapKey, dbOperation.getOperationName()+"/"+dbOperation.getTableName(), String.valueOf(dbOperation.getOperationId()));
                }
            } else if (cacheKey.startsWith("APPLICATION_COMP_LIST")) {
                String appComponentsInfoKey = null;
                String appComponentsNameVsIdKey = null;
                ComponentInfo componentInfo = null;
                // Only the exact generic keys read the application id from each row. Any other
                // component key files every row under the first row's application id, so its rows
                // must all belong to one application.
                if (cacheKey.equals("APPLICATION_COMP_LIST_ID_VS_OBJECT") || cacheKey.equals("APPLICATION_COMP_LIST_NAME_VS_OBJECT")) {
                    for (Object[] row : rows) {
                        componentInfo = new ComponentInfo(row);
                        String[] keys = getComponentCacheKeys(componentInfo.getApplicationId());
                        appComponentsInfoKey = keys[0];
                        appComponentsNameVsIdKey = keys[1];
                        appendToExistingMap(infoMaps, appComponentsInfoKey, String.valueOf(componentInfo.getComponentId()), componentInfo.toJSONString());
                        // The name key joins component, host and port, for example
                        // "web-host1:8080". Unlike the other name maps, it maps to the full JSON,
                        // not the id.
                        appendToExistingMap(tempMap, appComponentsNameVsIdKey, componentInfo.getComponentName() + "-" + componentInfo.getHost() + ":" + componentInfo.getPort(), componentInfo.toJSONString());
                    }
                } else {
                    Long applicationId = null;
                    if (rows != null && !rows.isEmpty()) {
						Object[] firstRow = rows.iterator().next();
                    	ComponentInfo firstComponent = new ComponentInfo(firstRow);
                        applicationId = firstComponent.getApplicationId();
                    }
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
                for (Object[] row : rows) {
                    ExceptionInfo excInfo = new ExceptionInfo(row);
                    String excInfoMapKey = APMInsightCacheAPI.getCacheKeyWithId("EXCEPTION_INFO_MAP_ID_VS_OBJECT", excInfo.getApplicationId());
					String excInfoNameVsIdKey = APMInsightCacheAPI.getCacheKeyWithId("EXCEPTION_INFO_MAP_NAME_VS_ID",excInfo.getApplicationId());
                    
                    appendToExistingMap(infoMaps, excInfoMapKey, String.valueOf(excInfo.getExceptionId()), excInfo.toJSONString());
                    appendToExistingMap(tempMap, excInfoNameVsIdKey, excInfo.getExceptionName(), String.valueOf(excInfo.getExceptionId()));
                }
            } else if (cacheKey.startsWith("APP_PARAMETER_INFO_MAP")) {
                for (Object[] row : rows) {
                    AppParameterInfo appParamInfo = new AppParameterInfo(row);
					String appParamInfoMapKey = APMInsightCacheAPI.getCacheKeyWithId("APP_PARAMETER_INFO_MAP_ID_VS_OBJECT", appParamInfo.getApplicationId());
                    String appParamInfoNameVsIdKey = APMInsightCacheAPI.getCacheKeyWithId("APP_PARAMETER_INFO_MAP_NAME_VS_ID",appParamInfo.getApplicationId());
                    appendToExistingMap(infoMaps, appParamInfoMapKey, String.valueOf(appParamInfo.getAppParameterId()), appParamInfo.toJSONString());
                    appendToExistingMap(tempMap, appParamInfoNameVsIdKey, appParamInfo.getAppParameterName(), String.valueOf(appParamInfo.getAppParameterId()));
                }
            } else if (cacheKey.startsWith("APP_PARAMETER_VIEW_INFO_MAP")) {
                for (Object[] row : rows) {
                    AppParameterViewInfo appParamViewInfo = new AppParameterViewInfo(row);
                    String appParamViewInfoMapKey = APMInsightCacheAPI.getCacheKeyWithId("APP_PARAMETER_VIEW_INFO_MAP_ID_VS_OBJECT", appParamViewInfo.getApplicationId());
					String appParamViewInfoNameVsIdKey = APMInsightCacheAPI.getCacheKeyWithId("APP_PARAMETER_VIEW_INFO_MAP_NAME_VS_ID",appParamViewInfo.getApplicationId());
                    appendToExistingMap(infoMaps, appParamViewInfoMapKey, String.valueOf(appParamViewInfo.getViewId()), appParamViewInfo.toJSONString());
                    appendToExistingMap(tempMap, appParamViewInfoNameVsIdKey, appParamViewInfo.getViewName(), String.valueOf(appParamViewInfo.getViewId()));
                }
            }
            // Both maps are written, each under its own per-application keys. The cacheKey
            // argument does not affect where entries go.
            addToCache(infoMaps, cacheKey);
            addToCache(tempMap, cacheKey);
        }
        // Config branches return earlier. Every other path returns tempMap (name-to-id or
        // name-to-object) for keys containing NAME_VS and infoMaps (id-to-JSON) otherwise. Null or
        // empty rows cache nothing and return an empty map.
        return cacheKey.contains("NAME_VS") ? tempMap : infoMaps;
    }

    private static String[] getComponentCacheKeys(Long applicationId) {
        String appComponentsInfoKey;
        String appComponentsNameVsIdKey;
        // Application id 0 scopes the keys by user name instead of by id. A null applicationId
        // fails when it is unboxed for this comparison.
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

    private static void addToCache(Map infoMaps, String cacheKey) {
        for (Object key : infoMaps.keySet()) {
            Object infoMapValueObj = infoMaps.get(key);

            // Null values are skipped. Map values use the Map overload of addToCache, and
            // everything else uses the Object overload.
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


    private static void appendToExistingMap(Map infoMaps, String globalKey, Object key, Object value) {
        Map infoMap = (Map) infoMaps.get(globalKey);
        // Creates the inner map on the first key for this global key. A repeated key overwrites
        // the earlier value, so the last row wins. ConcurrentHashMap rejects null keys and values,
        // so a null name throws NullPointerException.
        infoMap = infoMap == null ? new ConcurrentHashMap() : infoMap;//to avoid nullPointer for first key-value pair.//No I18N
        infoMap.put(key, value);
        infoMaps.put(globalKey, infoMap);
    }
    
    
    public static JSONObject isAllTracesEnabled(ApplicationInfo appInfo, RequestInfo requestInfo, AgentConfigInfo agentConfig){
		JSONObject obj = new JSONObject();
		
		// A null agentConfig yields an empty JSON object.
		if(agentConfig != null){
		
		JSONObject agentSpecificInfo = agentConfig.getAgentSpecificInfo().getConfigDetails();
		List<Long> insIds = appInfo.getInstanceIdsAsList();
		String message = "";
		List<Object> insName = new ArrayList<>();
		// A missing capture.all.traces setting counts as disabled.
		Boolean isAllTracesEnabled = agentSpecificInfo.get("capture.all.traces")==null?Boolean.FALSE:(Boolean)agentSpecificInfo.get("capture.all.traces");
		Boolean isLowerAgentVersion = Boolean.FALSE;
		Boolean allowedApp = Boolean.FALSE;
		int insCount = 0;
		for (long id : insIds)
		{
		    List<Object> eachinsName = new ArrayList<>();
			
			InstanceInfo insInfo = appInfo.getInstanceInfoById(id);
			allowedApp = insInfo.getiType().isJava() || insInfo.getiType().isDotnet() || insInfo.getiType().isPhp();
			// Minimum versions are Java 7.1, .NET 6.9 and PHP 4.0. Each older instance adds [name,
			// id, "ins"] to instances_details.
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
		// The wording depends on how many instances are too old: "all instances" when every one
		// is, otherwise "1 instance" or, for example, "3 instances".
		if(isLowerAgentVersion && insCount == insIds.size())
		{
			message = I18NHandlerApi.getString("apminsight.message.alert.alltraces.application.level",new Object[]{"all instances"});
		}
		else if(isLowerAgentVersion)
		{
			message = I18NHandlerApi.getString("apminsight.message.alert.alltraces.application.level",new Object[]{insCount==1?insCount+" instance":insCount+" instances"});
		}
		// && binds tighter than ||. All traces are forced off when every instance is below its
		// minimum agent version on an allowed type, or when allowedApp is false. allowedApp
		// reflects only the last instance in the loop, and stays false when there are no
		// instances.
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
    
    public static long getAgentLastCommunicatedTime(Long resourceId) {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("AGENT_LAST_COMMUNICATION_TIME", resourceId);
        Long lastCommunication = StringUtils.getAsLong(APMInsightCacheAPI.getSimpleValue(cacheKey));
        APMInsightLogger.getLogger().log(Level.INFO, "Agent with id {0} last communicated time is ::{1}.", new Object[]{resourceId, lastCommunication});
        // -1 is treated as a cache miss. The database value is cached only when it is present and
        // not -1. If both sources miss, -1 is returned.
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
        List<String> lastCommunicationTimeList = new ArrayList<>();
        // Keys are fetched 100 at a time. For example, 250 ids make three cache calls of 100, 100
        // and 50 keys. An empty list returns an empty result.
        int batchSize = 100;
        List<String> cacheKeys = new ArrayList<>();

        for (int i = 0; i < resourceIds.size(); i += batchSize) {
            int endIdx = Math.min(i + batchSize, resourceIds.size());
            List<Long> batchResourceIds = resourceIds.subList(i, endIdx);

            for (Long resourceId : batchResourceIds) {
                cacheKeys.add(APMInsightCacheAPI.getCacheKeyWithId("AGENT_LAST_COMMUNICATION_TIME", resourceId.longValue()));
            }

            lastCommunicationTimeList.addAll(APMInsightCacheAPI.getSimpleValue(cacheKeys.toArray(new String[cacheKeys.size()])));
            // Cleared so each batch sends only its own keys.
            cacheKeys.clear();
        }

        return lastCommunicationTimeList;
    }

    public static Map getResourceDetails(long applicationId, ResourceType rType) {
        try {
            // The query name comes from the resource type, for example COMPONENT gives
            // "get.component.byapp".
            String queryName = "get." + rType.name().toLowerCase() + ".byapp";
            String query = SQLQueryAPI.getSQLString(queryName, new Object[]{Long.valueOf(applicationId)});
            // Rows are keyed by their first column.
            Map temp = SQLQueryAPI.getAsMapForColumnKey(query, 1, false, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            // For components, column 1 is stored encrypted and is replaced in place with its
            // decrypted value for this application.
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
        // Any failure is logged and gives an empty map rather than an exception.
        return new HashMap();
    }
    
    public static Map getUniqueComponentsForApplicationIds(List<Long> applicationIds) {
        try {
        	String queryName = "get.distinct.component.byapp";
        	// The ids go into the query as one comma-separated list.
        	String applications = StringUtils.getAsCSV(applicationIds, false);
        	String query = SQLQueryAPI.getSQLString(queryName, new Object[]{applications});
		    ArrayList<Object[]> uniqueComponents = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            Map temp = new HashMap();
            for (Object[] component : uniqueComponents) {
            	// Groups the column-1 values under the column-0 value, with each value kept once
            	// even if the query repeats it.
            	if(temp.containsKey(component[0])){
            		List v = (List) temp.get(component[0]);
                	if(!v.contains(component[1])){
                		v.add(component[1]);
                	}
                	temp.put(component[0],v);
                }
                else{
                		// Anonymous subclass whose initializer adds the first value.
                		temp.put(component[0], new ArrayList(){{add(component[1]);}});
            	}
            }
            return temp;
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching component details of applications", e);
        }
        return new HashMap();
    }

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
                    // Only the first count seen for a component is kept. Later rows for the same
                    // pair are ignored.
                    if(!v.containsKey(component[1])){
                        v.put(component[1],component[2]);
                    }
                    temp.put(component[0],v);
                }
                else{
                    // Anonymous subclass whose initializer stores the first component and its
                    // count.
                    temp.put(component[0], new HashMap(){{put(component[1],component[2]);}});
                }
            }
            return temp;
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching component details of applications", e);
        }
        return new HashMap();
    }
}
