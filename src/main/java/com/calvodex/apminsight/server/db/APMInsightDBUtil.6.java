package com.calvodex.apminsight.server.db;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.APMInsightCacheKeys;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.MemoryLeakInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.TransactionConfigInfo;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class APMInsightDBUtil implements APMInsightCacheKeys {

	public static Map getTransactionConfig(Long applicationId, Long keyTxnMonId) {
		Long profileId = getTransactionConfigProfileId(applicationId, keyTxnMonId);
		// A positive profile id means a shared config profile applies. Otherwise the transaction's
		// own configuration is used.
		if (profileId > 0l) {
			return getTransactionConfigByProfileId(profileId).getConfigDetails();
		}
		return (Map)InsightUtilApi.getTransactionConfiguration(keyTxnMonId).get("keytxn_config");
	}

	public static Long getTransactionConfigProfileId(Long applicationId, Long keyTransactionId) {
		String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("KEYTXN_ID_VS_CONFIG_PROFILE_ID", applicationId);
		return StringUtils.getAsLong(APMInsightCacheAPI.getMapValue(cacheKey, keyTransactionId.toString()));
	}

	public static TransactionConfigInfo getTransactionConfigByProfileId(long profileId) {
		TransactionConfigInfo configInfo = null;
		try {
			String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("KEYTXN_PROFILEID_VS_CONFIG_INFO", profileId);
			Map config = APMInsightCacheAPI.getMap(cacheKey);
			if (config != null && !config.isEmpty()) {
				// The inCache flag is taken out of the map before the rest is read.
				// Boolean.valueOf(null) is false, so a missing flag means no write-back.
				boolean inCache = Boolean.valueOf((String) config.remove("inCache"));
				configInfo = new TransactionConfigInfo((JSONObject) new JSONParser().parse((String)config.get("transaction_config")));
				if (inCache) {
					try {
						// Write-back order: the config data is written first, then its details are
						// stored in the database row, and only then is the cache entry replaced. A
						// failure here is only logged, and the parsed configInfo is still
						// returned.
						JSONObject configDetails = InsightUtilApi.writeKeyTxnConfigData(profileId, configInfo);
						String query = SQLQueryAPI.getSQLString("customize.keytxn.config", new Object[] {configDetails.toJSONString(), profileId});
						SQLQueryAPI.executeUpdate(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());

						APMInsightCacheAPI.addToCache(cacheKey, configInfo.getConfigAsMapForCache());
					} catch(Exception e) {
						APMInsightLogger.getLogger().log(Level.SEVERE,"Exception while updating keytxn config details", e);
					}
				}
			} else {
				// On a cache miss, the database row holds JSON with filePath and blockID. These
				// locate the stored config, which is read, parsed and cached. An empty row leaves
				// configInfo null.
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
		// This is null when neither the cache nor the database has the profile, or when parsing
		// fails.
		return configInfo;
	}

	/**
	 * Builds one JSON entry per config profile: the profile's config plus the names of the
	 * transactions using it. Rows whose transaction is not found in the application's transaction
	 * map are skipped.
	 */
	public static List getAllTxnConfigForApp(Long applicationId, InstanceInfo iInfo) {
		List<JSONObject> txnConfig = new ArrayList<JSONObject>();
		try {
			String query = SQLQueryAPI.getSQLString("get.keytxn.profile.byapp",new Object[] {applicationId});
			List<Object[]> queryResult = SQLQueryAPI.getAsListOfArray(query,SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
			if (queryResult != null) {
				Map<Long, List<String>> profileIdMap = new HashMap<Long, List<String>>();
				Map<String, String> txnInfoMap = getAllTransactionsByApp(applicationId);

				for (Object[] eachRow : queryResult) {
					Long txnId = StringUtils.getAsLong(eachRow[0]);
					Long profileId = StringUtils.getAsLong(eachRow[1]);
					TransactionInfo txnInfo = (TransactionInfo) JSONConverter.getDataAsObject(txnInfoMap.get(txnId.toString()), TransactionInfo.class);
					if (txnInfo != null) {
						List<String> txnNameList = profileIdMap.containsKey(profileId) ? profileIdMap.get(profileId) : new ArrayList<String>();
						txnNameList.add(txnInfo.getTransactionName());
						profileIdMap.put(profileId, txnNameList);
					}
				}

				for (Long profileId : profileIdMap.keySet()) {
					Map config = getTransactionConfigByProfileId(profileId).getConfigDetails();
					// For Java instances only, capture.all.traces is also exposed under
					// transaction.all.traces.enabled.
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

	/**
	 * Checks the cache first, then the database. Empty database results are not cached, so those
	 * instances query the database on every call. Returns null on any exception.
	 */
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

	public static Map<String, String> getAllVulnerableJars(List<Long> allInstanceIds) {
		Map<String, String> insVsVulnerableJarList = new HashMap<String, String>();
		try {
			String constructQuery = SQLQueryAPI.getSQLString("get.vulnerable.version.instances", new Object[] { StringUtils.getAsCSV(allInstanceIds, false) });
			ArrayList<Object[]> insVsVulnerableJarDbList = SQLQueryAPI.getAsListOfArray(constructQuery, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());

			for (Object[] vulnerablejar : insVsVulnerableJarDbList) {
				// Rows with no value or with "Invulnerable" are left out, so the map holds only
				// vulnerable instances.
				if (vulnerablejar[1] != null && !vulnerablejar[1].toString().equals("Invulnerable")) {
					insVsVulnerableJarList.put(vulnerablejar[0].toString(), vulnerablejar[1].toString());
				}
			}
		} catch(Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE,"Exception in getting vulnerable versions of all instances - " + allInstanceIds,e);
			// A failure partway through clears the map, so callers get either the full result or
			// an empty map.
			insVsVulnerableJarList.clear();
		}
		return insVsVulnerableJarList;
	}

	public static Map<Long, Integer> getVulnerableJarsCount(List<Long> applicationIds) {
		Map<Long, Integer> vulnerableJarsCountByApp = new HashMap<Long, Integer>();
		int batchSize = 100;
		List<String> cacheKeys = new ArrayList<>();
		List<Long> filteredAppIds = new ArrayList<>();
		// Cache lookups are done in batches; ids missing from the cache are fetched from the database afterwards
		for (int i = 0; i < applicationIds.size();) {
            // Batch bounds example: 250 ids give the slices 0-100, 100-200 and 200-250.
            int endIdx = Math.min(i + batchSize, applicationIds.size());
            for (Long resourceId : applicationIds.subList(i, endIdx)) {
                cacheKeys.add(APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_VS_VULNERABLE_COUNT", resourceId.longValue()));
            }
            List<String> values = APMInsightCacheAPI.getSimpleValue(cacheKeys.toArray(new String[cacheKeys.size()]));
            for (String value : values) {
                int count = StringUtils.getAsInteger(value);
                // A value of -1 counts as a cache miss, and the id is queued for the database
                // query below.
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
					APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_VS_VULNERABLE_COUNT", appId), result[1]);
					// Ids the query returns are removed here. The ids left over had no matching
					// row.
					filteredAppIds.remove(Long.valueOf(appId));
				}
				// Ids with no row are cached as "0", so later calls find them in the cache instead
				// of querying again.
				for (long appId : filteredAppIds) {
					APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_VS_VULNERABLE_COUNT", appId), "0");
				}
			}
		} catch(Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE,"Exception in getting the instance count with vulnerable jars in application - " + applicationIds,e);
		}
		return vulnerableJarsCountByApp;
	}

	/**
	 * A cached value of -1 is a miss. The count is then queried for the given instance ids and
	 * cached. On error this also returns -1, the same value as a miss.
	 */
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

    /**
     * The cache is written only after the database update succeeds. On failure both are left
     * unchanged and the error is logged.
     */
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

	/**
	 * The updated flag makes the relevant cache keys be cleared once per application, until the
	 * flag itself is gone. The flag is set after the removal, so a failure while removing leaves
	 * it unset and the next call retries.
	 */
	public static void checkAndDeleteInfoCacheKeys(Long applicationId, ResourceType resourceType) {
		try {
			String isUpdatedAppKey = APMInsightCacheAPI.getCacheKeyWithId("APMINSIGHT_INFO_OBJECT_UPDATED", applicationId);
			String isUpdated = (String) APMInsightCacheAPI.getSimpleValue(isUpdatedAppKey);
			if (StringUtils.isEmptyString(isUpdated)) {
				resourceType.removeRelevantCacheKeys(applicationId);
				APMInsightCacheAPI.addToCache(isUpdatedAppKey, "true");
				if (resourceType.equals(ResourceType.COMPONENT)) {
					// For components, the keys scoped to the APM user name are cleared once as
					// well, guarded by their own flag.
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

	/**
	 * Returns an empty map, without querying, when the id list is null or empty. Any failure also
	 * yields an empty map, or whatever was filled before it.
	 */
	public static Map<Long, MemoryLeakInfo> getMemoryLeakInfoForIds(List<Long> resourceIds, Long appId) {
		Map<Long, MemoryLeakInfo> leakInfoMap = new HashMap<Long, MemoryLeakInfo>();
		if (resourceIds != null && !resourceIds.isEmpty()) {
			try {
				// Builds OR conditions, e.g. ids 5 and 7 give "(objectid=5 or objectid=7)". The
				// trailing " or " is cut off below.
				String objIdCondition = "(", leakIdCondition = "(";
				for (Long resId : resourceIds) {
					objIdCondition += APMInsightConstants.APM_APPLOG_KEYS.objectid.name() + "=" + resId + " or ";
					leakIdCondition += APMInsightConstants.APM_APPLOG_KEYS.memoryleakid.name() + "=" + resId + " or ";
				}
				objIdCondition = objIdCondition.substring(0, objIdCondition.lastIndexOf(" or ")) + ")";
				leakIdCondition = leakIdCondition.substring(0, leakIdCondition.lastIndexOf(" or ")) + ")";

				Long currTime = System.currentTimeMillis();
                String query = SQLQueryAPI.getSQLString("logs.get.memleak.obj.info.by.id", new Object[] {"s247apmleakobjects", appId, objIdCondition});
                // Searches two Week units back from now, newest first, and asks for at most one
                // row per requested id.
                JSONArray logResult = ApplogsQueryAPI.executeMemoryLeakQuery("s247apmleakobjects", query, new Long[] {currTime - 2L * com.calvodex.apminsight.common.APMInsightConstants.ApmTimeUnit.Week.getValue(), currTime}, "DESC", resourceIds.size());
                if (logResult != null && logResult.size() > 0) {
                	APMInsightLogger.getLogger().log(Level.WARNING, "TEST print :: obj info : " + logResult);

                	// Removal events are looked up only when object info was found. The removed
                	// flag in each result depends on them.
                	String objRemovedEventQuery = SQLQueryAPI.getSQLString("logs.get.object.removed.event", new Object[] {"s247apmleakevents", APMInsightConstants.APM_APPLOG_KEYS.applicationid.name(), appId, "apminsight.memoryleak.object.removed", leakIdCondition});
                	JSONArray objRemovedResult = ApplogsQueryAPI.executeMemoryLeakQuery("s247apmleakevents", objRemovedEventQuery, new Long[] {currTime - 2L * com.calvodex.apminsight.common.APMInsightConstants.ApmTimeUnit.Week.getValue(), currTime}, "DESC", resourceIds.size());
                	APMInsightLogger.getLogger().log(Level.WARNING, "TEST print :: obj removed event : " + objRemovedResult);
                	List<Long> removedObjs = new ArrayList<>();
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
                		// A repeated object id in the results overwrites the earlier entry.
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

	/**
	 * A null id becomes the text "null". It fails to parse in the String overload, and null is
	 * returned.
	 */
	public static MemoryLeakInfo getMemoryLeakInfoById(Long resourceId, Long applicationId) {
		MemoryLeakInfo memInfo = null;
		try {
			memInfo = getMemoryLeakInfoById(String.valueOf(resourceId), applicationId);
		} catch (Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting memory leak info object", e);
		}
		return memInfo;
	}

	public static MemoryLeakInfo getMemoryLeakInfoById(String resourceId, Long applicationId) {
		try {
			// Whitespace is trimmed before parsing. A non-numeric id throws, is logged, and gives
			// null.
			long objectId = Long.parseLong(resourceId.trim());
			Long currTime = System.currentTimeMillis();
            String query = SQLQueryAPI.getSQLString("logs.get.memleak.obj.info.by.id", new Object[] {"s247apmleakobjects", applicationId, APMInsightConstants.APM_APPLOG_KEYS.objectid.name() + "=" + objectId});
            // Limit 1 with descending order, so only the first row returned is used.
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
        		// Returns null when no object info exists in the time window.
        		APMInsightLogger.getLogger().log(Level.SEVERE, "No obj info for id : "+ resourceId);
        	}
		} catch (Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting memory leak info object", e);
		}
		return null;
	}
}
