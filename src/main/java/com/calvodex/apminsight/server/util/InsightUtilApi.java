/*
 * Gives the rest of the core static access to the platform operations that InsightUtil declares.
 * Its only state is one static field that init writes and every other method reads, so init must
 * run before any other call, and every caller shares the same implementation. Checked exceptions
 * thrown by the implementation reach callers unchanged through the throws clauses.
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
 * Static facade in which every method forwards unchanged to the one InsightUtil set by init. It
 * adds no null checks or conversions.
 */
public class InsightUtilApi {
    /**
     * Shared by all threads and callers; set at most once to a non-null value and never cleared.
     */
    private static InsightUtil insightUtil = null;

    public static void init(InsightUtil insightUtilImpl) {
        // Only the first non-null implementation takes effect. Later calls are ignored, and
        // passing null leaves the field unset, so a later call can still install one.
        if (insightUtil == null) {
            // A non-null value written here is never replaced, so a test that wants its own
            // implementation must install it before anything else calls init.
            insightUtil = insightUtilImpl;
        }
    }

    public static long getActualUserId() {
        // Any call before init has installed an implementation throws NullPointerException.
        return insightUtil.getActualUserId();
    }

    public static String getApmUserName() {
        return insightUtil.getApmUserName();
    }

    public static InsightUtil.COLLECTORNAME getCollectorName() {
        return insightUtil.getCollectorName();
    }

    public static List<Long> getAllApplicationIds() {
        return insightUtil.getAllApplicationIds();
    }

    /**
     * The caller's id list is passed on as the same object with no filtering, so duplicate or
     * unknown ids reach the implementation as given.
     */
    public static Map<Long, ApplicationInfo> getAllApplicationInfo(List<Long> applicationIds) {
        return insightUtil.getAllApplicationInfo(applicationIds);
    }

    public static List<Long> getServerlessApplicationIds() {
        return insightUtil.getServerlessApplicationIds();
    }

    public static Map<Long, ServerlessApplicationInfo> getAllServerlessApplicationInfo(List<Long> applicationIds) {
        return insightUtil.getAllServerlessApplicationInfo(applicationIds);
    }

    public static String getDecryptedValue(long applicationId, String value) {
        return insightUtil.getDecryptedValue(applicationId, value);
    }

    public static String getEncryptedValue(long applicationId, String value) {
        return insightUtil.getEncryptedValue(applicationId, value);
    }

    /**
     * The -1 for an unmapped key comes back as a boxed Long, so compare it with equals or after
     * unboxing, not with ==.
     */
    public static Long getInstanceIdFromMappedKey(String agentKey) {
        return insightUtil.getInstanceIdFromMappedKey(agentKey);
    }

    public static String getMappedKeyForInstanceId(long id) {
        return insightUtil.getMappedKeyForInstanceId(id);
    }

    public static long getMappedServerMonitor(long instanceId) {
        return insightUtil.getMappedServerMonitor(instanceId);
    }

    public static List<Long> getMonitorGroupsIdsAssociatedToMonitors(List<Long> monitorIds) {
        return insightUtil.getMonitorGroupsIdsAssociatedToMonitors(monitorIds);
    }

    public static List<APMRequestAttribute> getRequestAttributesForApplication(long applicationId, long userId) {
        return insightUtil.getRequestAttributesForApplication(applicationId, userId);
    }

    /**
     * Returns the implementation's array itself; either bound may be null.
     */
    public static Long[] getSasRangeForS24x7User() {
        return insightUtil.getSasRangeForS24x7User();
    }

    public static String getServiceCurrentVersion() {
        return insightUtil.getServiceCurrentVersion();
    }

    public static JSONObject getTransactionConfiguration(Long keyTxnMonId) {
        return insightUtil.getTransactionConfiguration(keyTxnMonId);
    }

    public static ResourceLimit getUserResourceLimit() {
        return insightUtil.getUserResourceLimit();
    }

    /**
     * Passes the records array on as the same object and returns the Boolean exactly as the
     * implementation gives it.
     */
    public static Boolean insertDataToAppLogs(String logType, JSONArray records) {
        return insightUtil.insertDataToAppLogs(logType, records);
    }

    public static void insertTxnDataToAppLogs(String logType, JSONArray records) {
        insightUtil.insertTxnDataToAppLogs(logType, records);
    }

    public static boolean isAllTracesEnabledForUser(long userId) {
        return insightUtil.isAllTracesEnabledForUser(userId);
    }

    public static boolean isAppLogsEnabled() {
        return insightUtil.isAppLogsEnabled();
    }

    public static boolean isAutoScaleSupported(Long applicationId, String hostType) {
        return insightUtil.isAutoScaleSupported(applicationId, hostType);
    }

    public static boolean isManuallySuspendedApp(Long applicationId) {
        return insightUtil.isManuallySuspendedApp(applicationId);
    }

    public static boolean isZohoCorpUser() {
        return insightUtil.isZohoCorpUser();
    }

    /**
     * Returns nothing, so callers learn of no outcome unless the implementation throws.
     */
    public static void notifyADDM(long applicationId) {
        insightUtil.notifyADDM(applicationId);
    }

    public static String readStoredDateFromFile(String filePath, String blockID, boolean flag) throws Exception {
        return insightUtil.readStoredDateFromFile(filePath, blockID, flag);
    }

    /**
     * Java picks the overload by static argument types: a Long first argument selects this one, an
     * ApplicationInfo first argument the next.
     */
    public static void writeConfigData(Long profileId, String queryName, AgentConfigInfo configInfo) throws Exception {
        insightUtil.writeConfigData(profileId, queryName, configInfo);
    }

    public static void writeConfigData(ApplicationInfo appInfo, long resourceId, String queryName, AgentConfigInfo configInfo) throws Exception {
        insightUtil.writeConfigData(appInfo, resourceId, queryName, configInfo);
    }

    public static void writeConfigDataToMultiple(ApplicationInfo appInfo, Long[] instanceIds, String queryName, AgentConfigInfo configInfo, boolean flag) throws Exception {
        insightUtil.writeConfigDataToMultiple(appInfo, instanceIds, queryName, configInfo, flag);
    }

    /**
     * Callers keep the returned pointer to read the config back through readStoredDateFromFile.
     */
    public static JSONObject writeKeyTxnConfigData(long profileId, TransactionConfigInfo configInfo) throws Exception {
        return insightUtil.writeKeyTxnConfigData(profileId, configInfo);
    }
}
