package com.calvodex.apminsight.server.db;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.APMInsightCacheKeys;
import com.calvodex.apminsight.server.dao.ComponentInfo;
import com.calvodex.apminsight.server.dao.DBOperationInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.dao.TransactionType;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

public class APMInsightDBUtil implements APMInsightCacheKeys{

	// DB operation info methods
	
	public static DBOperationInfo getDBOpnInfoById(String dbOpnId,long applicationId){
		DBOperationInfo dbOpnInfo = null;
		try{
			final String query = SQLQueryAPI.getSQLString("get.dboperations.info.bydbopnid", new Object[]{dbOpnId,applicationId});
			Object[] dbOpnDetails = SQLQueryAPI.getFirstResultAsArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
			if(dbOpnDetails != null){
				dbOpnInfo = new DBOperationInfo(dbOpnDetails);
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
	
	public static Map getAllDBOperationsByApp(Long applicationId, String cacheKeyIndex) {
		String cacheKey = APMInsightCacheAPI.getCacheKeyWithId(cacheKeyIndex, applicationId);
		Map allDBOperationsInfoMap = APMInsightCacheAPI.getMap(cacheKey);
		return (Map) (allDBOperationsInfoMap != null && allDBOperationsInfoMap.size() > 0 ? allDBOperationsInfoMap : getInfoMap(cacheKeyIndex, "get.all.db.byapp", new Long[]{applicationId}).get(cacheKey));
	}

	// Transaction info related methods
	
	public static TransactionInfo getTransactionInfo(long transactionId, long applicationId, TransactionType tType) {
		String txnIdString = String.valueOf(transactionId);
		return getTransactionInfo(txnIdString, applicationId, tType);
	}

 	public static TransactionInfo getTransactionInfo(String transactionId, long applicationId, TransactionType tType) {
		TransactionInfo infoObj = null;
		String jsonString = null;

		if(tType != null){
			jsonString = (String)getAllTransactionsByApp(applicationId, tType, false).get(transactionId);
			infoObj = (TransactionInfo) JSONConverter.getDataAsObject(jsonString, TransactionInfo.class);
		}
		else{
			jsonString = (String)getAllTransactionsByApp(applicationId).get(transactionId);
			infoObj = (TransactionInfo) JSONConverter.getDataAsObject(jsonString, TransactionInfo.class);
		}

		// Fall back to the database when the cache has no entry
		return infoObj != null ? infoObj : getTxnInfoById(transactionId, applicationId);
	}
	
	public static TransactionInfo getTxnInfoById(long transactionId, long applicationId) {
		return getTxnInfoById(String.valueOf(transactionId), applicationId);
	}
	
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

	
	public static Long getComponentIdByName(String componentName, String host, Long port, Long applicationId) {
		host = InsightUtilApi.getDecryptedValue(applicationId,host);

		ComponentInfo compInfo = getComponentInfoByName(componentName, host, port, applicationId);
		return compInfo != null ? compInfo.getComponentId() : -1L;
	}
	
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
	
	public static Map getComponentInfoMapById(long applicationId){
		String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_COMP_LIST_ID_VS_OBJECT", applicationId);
		Map compInfo = APMInsightCacheAPI.getMap(cacheKey);
		return compInfo;
	}
	
	public static Map getAllComponentsInfoByApp(Long applicationId, String cacheKeyIndex){
		Map defaultComp = getDefaultComponentsInfo(cacheKeyIndex);
		Map appComp = getComponentsInfoByApp(applicationId, cacheKeyIndex);
		 defaultComp = defaultComp != null ? defaultComp : new HashMap();
		 appComp = appComp != null ? appComp : new HashMap();
		 appComp.putAll(defaultComp);
		 return appComp;
	}
	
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
	
	public static Map getComponentInfoMapper(Map<String,Map> compDetails){
		Map compIdVsCompInfo = new HashMap();
		for (String cacheKey : compDetails.keySet()) {
			compIdVsCompInfo.putAll(compDetails.get(cacheKey));
		}
		return compIdVsCompInfo;
	}
	
	public static Map getDefaultComponentsInfo(String cacheKeyIndex){
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithApmUserName(cacheKeyIndex);
        return getComponentsInfo(cacheKey, 0l);
	}
	
	public static Map getComponentsInfoByApp(Long applicationId, String cacheKeyIndex) {
		String cacheKey = APMInsightCacheAPI.getCacheKeyWithId(cacheKeyIndex, applicationId);
		return getComponentsInfo(cacheKey, applicationId);
	}
	
	public static Map getComponentsInfo(String cacheKey, Long applicationId) {
		Map appComponentsList = APMInsightCacheAPI.getMap(cacheKey);
        return (Map) (appComponentsList != null && appComponentsList.size()>0 ? appComponentsList : getInfoMap(cacheKey, "get.all.comp.byapp", new Long[]{applicationId}).get(cacheKey));
	}

	
	public static ComponentInfo getComponentInfo(long applicationId, long componentId) {
		String compIdString = String.valueOf(componentId);
		
		String jsonStr = (String)getAllComponentsInfoByApp(applicationId, "APPLICATION_COMP_LIST_ID_VS_OBJECT").get(compIdString);
		ComponentInfo infoObj = (ComponentInfo) JSONConverter.getDataAsObject(jsonStr, ComponentInfo.class);
		
		return infoObj;
	}
	
	public static ComponentInfo getComponentInfoByType(long applicationId, String compType) {
		String[] compId = getComponentIdsForType(applicationId, compType).split(",", 0);
		
		String jsonStr = (String)getAllComponentsInfoByApp(applicationId, "APPLICATION_COMP_LIST_ID_VS_OBJECT").get(compId[0]);
		ComponentInfo infoObj = (ComponentInfo) JSONConverter.getDataAsObject(jsonStr, ComponentInfo.class);
		
		return infoObj;
	}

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
	

}
