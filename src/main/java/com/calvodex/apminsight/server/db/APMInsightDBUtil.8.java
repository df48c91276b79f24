package com.calvodex.apminsight.server.db;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.APMInsightCacheKeys;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.avm.AVMUtilApi;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class APMInsightDBUtil implements APMInsightCacheKeys{
	
	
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
	
	  public static boolean isAllTracesEnabled(AgentConfigInfo agentConfig){
        if(agentConfig!=null)
            return StringUtils.getAsBoolean(agentConfig.getAgentSpecificInfo().getConfigValue("capture.all.traces"));
        else
            return false;
    }
	
}
