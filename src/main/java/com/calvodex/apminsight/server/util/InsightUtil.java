/*
 * Declares every call the core makes into the account platform: user identity and flags,
 * application and instance lookups, per-application encryption, app-log inserts and configuration
 * stores. InsightUtilApi forwards each of its static methods to the one implementation installed
 * there, so a method added here also needs a forwarder there. Two calls form a round trip:
 * writeKeyTxnConfigData returns a pointer whose two fields become the first two arguments of
 * readStoredDateFromFile.
 */
package com.calvodex.apminsight.server.util;

import com.calvodex.apminsight.server.dao.APMRequestAttribute;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.ResourceLimit;
import com.calvodex.apminsight.server.dao.ServerlessApplicationInfo;
import com.calvodex.apminsight.server.dao.TransactionConfigInfo;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Operations of the account platform behind InsightUtilApi: the current user and its flags and
 * limits, applications and instances, host encryption, configuration and file stores, and app
 * logs. The single implementation is installed through InsightUtilApi.init.
 */
public interface InsightUtil {

    /**
     * The collector flavour this core runs in.
     */
    enum COLLECTORNAME { SITE24X7, APM }

    /**
     * A primitive long, so an implementation cannot answer with null.
     */
    long getActualUserId();

    String getApmUserName();

    COLLECTORNAME getCollectorName();

    List<Long> getAllApplicationIds();

    /**
     * The id list that getAllApplicationIds returns fits this parameter, which fetches the details
     * of many applications in one call.
     */
    Map<Long, ApplicationInfo> getAllApplicationInfo(List<Long> applicationIds);

    List<Long> getServerlessApplicationIds();

    /**
     * Serverless counterpart of the pair above; its ids come from getServerlessApplicationIds.
     */
    Map<Long, ServerlessApplicationInfo> getAllServerlessApplicationInfo(List<Long> applicationIds);

    String getDecryptedValue(long applicationId, String value);

    String getEncryptedValue(long applicationId, String value);

    /**
     * -1 when the agent key is not mapped to an instance.
     */
    Long getInstanceIdFromMappedKey(String agentKey);

    /**
     * Takes the kind of id that getInstanceIdFromMappedKey returns.
     */
    String getMappedKeyForInstanceId(long id);

    long getMappedServerMonitor(long instanceId);

    List<Long> getMonitorGroupsIdsAssociatedToMonitors(List<Long> monitorIds);

    List<APMRequestAttribute> getRequestAttributesForApplication(long applicationId, long userId);

    /**
     * Lower and upper bound; null when there is none.
     */
    Long[] getSasRangeForS24x7User();

    String getServiceCurrentVersion();

    /**
     * Holds the transaction's own configuration under "keytxn_config".
     */
    JSONObject getTransactionConfiguration(Long keyTxnMonId);

    ResourceLimit getUserResourceLimit();

    /**
     * True when the records were stored.
     */
    Boolean insertDataToAppLogs(String logType, JSONArray records);

    /**
     * Unlike insertDataToAppLogs it returns nothing, so callers cannot tell whether the records
     * were stored.
     */
    void insertTxnDataToAppLogs(String logType, JSONArray records);

    boolean isAllTracesEnabledForUser(long userId);

    boolean isAppLogsEnabled();

    boolean isAutoScaleSupported(Long applicationId, String hostType);

    boolean isManuallySuspendedApp(Long applicationId);

    boolean isZohoCorpUser();

    void notifyADDM(long applicationId);

    /**
     * Reads the block that a {"filePath","blockID"} pointer names. Every caller passes true.
     */
    String readStoredDateFromFile(String filePath, String blockID, boolean flag) throws Exception;

    /**
     * The overloads differ in target: a profile id here, an application with one resource id next,
     * and an array of instance ids in writeConfigDataToMultiple.
     */
    void writeConfigData(Long profileId, String queryName, AgentConfigInfo configInfo) throws Exception;

    void writeConfigData(ApplicationInfo appInfo, long resourceId, String queryName, AgentConfigInfo configInfo) throws Exception;

    /**
     * queryName is "insert.agentconfig" or "customize.agentconfig". Every caller passes true.
     */
    void writeConfigDataToMultiple(ApplicationInfo appInfo, Long[] instanceIds, String queryName, AgentConfigInfo configInfo, boolean flag) throws Exception;

    /**
     * Stores the config and returns the {"filePath","blockID"} pointer that readStoredDateFromFile
     * takes.
     */
    JSONObject writeKeyTxnConfigData(long profileId, TransactionConfigInfo configInfo) throws Exception;
}
