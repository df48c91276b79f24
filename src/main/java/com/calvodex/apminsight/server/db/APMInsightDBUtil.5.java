package com.calvodex.apminsight.server.db;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.APMInsightCacheKeys;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.KeyTransactionInfo;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.json.simple.JSONObject;

public class APMInsightDBUtil implements APMInsightCacheKeys{




	/**
	 * Collects the second column of each row.
	 */
	public static List<Long> getKeyAppParamIds(Long applicationId) {

		List<Object[]> result = getKeyAppParams(applicationId);
		List<Long> keyParams = new ArrayList<Long>();

		for (Object[] eachAppParam : result) {
			keyParams.add((Long) eachAppParam[1]);
		}	

		return keyParams;
	}

	/**
	 * Collects the first column of each row.
	 */
	public static List<Long> getKeyAppParamMonIds(Long applicationId) {

		List<Object[]> result = getKeyAppParams(applicationId);
		List<Long> keyParams = new ArrayList<Long>();

		for (Object[] eachAppParam : result) {
			keyParams.add((Long) eachAppParam[0]);
		}	
		return keyParams;
	}

	/**
	 * Returns an empty map, not cached, when the user check below fails. Keys are column 1 and
	 * values column 0, both as strings. An empty result is not cached, so later calls query again.
	 * On failure the map built so far is returned.
	 */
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

	/**
	 * Returns "" when the query fails, so callers cannot tell a failure from no key transactions.
	 */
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

	/**
	 * Looks up each key transaction's row by the string of column 1. Any failure, including a row
	 * missing from the transaction map, discards all entries and returns an empty map.
	 */
	public static Map getKeyTxnNameVsId(Long applicationId){

		try{
			String query = SQLQueryAPI.getSQLString("get.keytransactions.names", applicationId);
			ArrayList<Object[]> keyTxns = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
			Map<String, Long> map = new HashMap<String, Long>();
			Map allTxnsInfo = getAllTransactionsByApp(applicationId);
			for(Object[] arr : keyTxns) {
				String jsonStr = (String) allTxnsInfo.get(String.valueOf(arr[1]));
				TransactionInfo transactionInfo = (TransactionInfo) JSONConverter.getDataAsObject(jsonStr, TransactionInfo.class);			
				map.put((String) arr[0], transactionInfo.getKeyTransactionId());			
			}
			return map;

		}catch(Exception e){
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occured while fetching keyTransactions names in db",e);
		}
		return new HashMap();

	}

	/**
	 * An instance listed under several applications appears once per application.
	 */
	public static List<Long> getAllInstanceIds(Map<Long, ApplicationInfo> applicationInfoMap) {
		List<Long> instanceIds = new ArrayList<Long>();
		for(long appId : applicationInfoMap.keySet()) {
			instanceIds.addAll(applicationInfoMap.get(appId).getInstanceIdsAsList());
		}
		return instanceIds;
	}

	/**
	 * If an instance id appears under more than one application, the application reached last in
	 * keySet order wins.
	 */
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

	/**
	 * Unlike the application overloads, any exception here, including from
	 * getApplicationInfoForInsId, is logged and turned into null.
	 */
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

	public static Map<Long, Boolean> getShowInstancePortNumberForResIds(List<Long> resIds) {
		Map<Long, Boolean> resultMap = new HashMap<Long, Boolean>();

		if(resIds == null || resIds.isEmpty()) {
			return resultMap;
		}

		// Rows are gathered from every batch before any are read. A failure in a later batch
		// therefore leaves the result map empty, not partial. For example, 9500 ids run as batches
		// of 4000, 4000 and 1500.
		try {
			List<Object[]> resultSet = new ArrayList<Object[]>();
			// Query in batches to keep the id list of each query bounded
			final int batchSize = 4000;
			for (int i = 0; i < resIds.size();){
				final int endIdx = Math.min(i + batchSize, resIds.size());

				String query = SQLQueryAPI.getSQLString("get.show_instance_port_number.byresourceid", StringUtils.getAsCSV(resIds.subList(i,endIdx), false));
				resultSet.addAll(SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter()));

				i = endIdx;
			}

			for(Object[] eachResult : resultSet) {
				Long applicationId = StringUtils.getAsLong(eachResult[0]);

				Boolean showInstancePortNumber;
				// Some adapters return a Boolean and others a number. Any non-zero number maps to
				// true.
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

	public static AgentConfigInfo getAgentConfigForAgentConfigProfileId(long profileId) {
		String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("PROFILEID_VS_CONFIG_INFO", profileId);
		return getAgentConfig(profileId, cacheKey, null);
	}

	/**
	 * A non-empty cached map is returned without touching the database. An empty cached map counts
	 * as a miss. When the cached entry is flagged isInCache, the config data is written through
	 * first and then re-cached. If that write fails, it is only logged and the cached config is
	 * still returned.
	 */
	public static AgentConfigInfo getAgentConfig(long resourceId, String cacheKey, ApplicationInfo appInfo) {
		AgentConfigInfo configInfo = null;
		Map config = APMInsightCacheAPI.getMap(cacheKey);
		if(config != null && !config.isEmpty()) {
			configInfo = new AgentConfigInfo(config);
			if(configInfo.isInCache()) {
				try {
					// The cache key prefix picks the writeConfigData overload. Only the profile
					// path works without an ApplicationInfo, since
					// getAgentConfigForAgentConfigProfileId passes null.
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
		// Cache miss path. Returns null when the query finds no row or fails. Only a found row is
		// cached.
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



	/**
	 * Returns null, not an empty list, when nothing matches. The list returned otherwise is
	 * fixed-size. Query errors propagate to the caller.
	 */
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

	/**
	 * Maps txn id (column 1) to key txn id (column 0), both as strings. An empty result is not
	 * cached and is re-queried on each call.
	 */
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

	/**
	 * One query covers all the given applications. Rows are grouped per application id from column
	 * 2. The lists are reused across rows of the same application, so each new appJson carries
	 * every earlier entry. If an exception occurs partway, the partial map is returned without the
	 * -1 entry.
	 */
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

	/**
	 * A cached value is trusted only when positive. Otherwise the database is queried and its
	 * result cached. On failure the method returns the last value assigned, which starts at -1.
	 */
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

	/**
	 * Not cached. Returns -1 on failure, and null if the query yields no value.
	 */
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

	/**
	 * Applications whose parameter info is null or empty are left out.
	 */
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

	/**
	 * A cached value is used only when positive. On failure the last value assigned is returned,
	 * starting at -1.
	 */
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

	/**
	 * keyTxnIds must be non-null. Maps column 0 to column 1. On failure the entries added so far
	 * are returned.
	 */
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

	/**
	 * This shares the TXNID_VS_KEYTXNID cache map with getAllKeyTxnId and adds to it. Only
	 * positive ids are cached, so a missing key transaction is queried again on every call. The
	 * query is by txnId alone.
	 */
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

	/**
	 * The caller's list is copied, so it is not modified by retainAll. Order and duplicates follow
	 * applicationIdList.
	 */
	public static Map<Long, Map> getAllKeyTxnInfoByApp(List<Long> applicationIdList, List<Long> validAppIds) {
		Map<Long, Map> appIdVsKeyTxnInfo = new HashMap<Long, Map>();
		List<Long> appIds = new ArrayList<Long>(applicationIdList);
		appIds.retainAll(validAppIds);
		return getAllKeyTxnInfoByApp(appIds);
	}

	/**
	 * Applications with no key transactions are left out of the result.
	 */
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

	/**
	 * Keyed by column 0 as a string, with the KeyTransactionInfo JSON as value. Applications with
	 * no key transactions are not cached and are queried on every call.
	 */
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

	/**
	 * applicationId is unboxed before the try, so a null argument throws instead of returning
	 * null. The cache is checked only for a positive applicationId. On a miss, the entry is cached
	 * under the application id read from the row, not the argument.
	 */
	public static KeyTransactionInfo getKeyTxnInfo(Long keyTxnId, Long applicationId) {

		String txnIdkey = APMInsightCacheAPI.getCacheKeyWithId("KEYTXNID_VS_TXNID", keyTxnId);
		String cacheKey =  null;

		KeyTransactionInfo info = null;

		if (applicationId > 0) {
			cacheKey = APMInsightCacheAPI.getCacheKeyWithId("KEYTRANSACTION_INFO_MAP", applicationId);
			info = (KeyTransactionInfo) JSONConverter.getDataAsObject(APMInsightCacheAPI.getMapValue(cacheKey, String.valueOf(keyTxnId)),KeyTransactionInfo.class);
		}

		if (info == null) {

			try {
				String query = SQLQueryAPI.getSQLString("get.key.txn.by.id", keyTxnId);
				Object[] result = SQLQueryAPI.getFirstResultAsArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
				info = new KeyTransactionInfo(result);
				cacheKey = APMInsightCacheAPI.getCacheKeyWithId("KEYTRANSACTION_INFO_MAP", info.getApplicationId());
				APMInsightCacheAPI.addToMap(cacheKey, String.valueOf(keyTxnId), info.toJSONString());
			}
			catch (Exception e) {
				APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting key txn info - "+ keyTxnId, e);
			}
		}
		return info;
	}

}
