// Stand-in for the data lake service behind DataLakeLogsUtilService and
// DataLakeClientUtilService: its app keys, its payload store and its feature settings.
package com.calvodex.stubs;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.calvodex.logs.client.util.DataLakeClientUtil;
import com.calvodex.logs.server.dao.DataLakePayload;
import com.calvodex.logs.server.util.DataLakeLogsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.json.simple.JSONObject;

/**
 * Pushed payloads are kept in memory per app key. An app key is made once per user, product type
 * and kind (payload or single numeric) and kept. Settings are read at call time, a system
 * property of the same name winning: datalake.beta.users and datalake.component.users (CSV of
 * user ids), datalake.singlenumeric.appparam.enabled, datalake.location. Each payload pushed is
 * logged at INFO on one line.
 */
public class DataLakeStub implements DataLakeLogsUtil, DataLakeClientUtil {

    /** The config keys the callers pass, and the settings that hold them. */
    private static final Map<String, String> USER_LISTS = Map.of(
            "INTERNAL_DATA_LAKE_BETA_USERS", "datalake.beta.users",
            "COMPONENT_DATA_LAKE_ENABLED_USERS", "datalake.component.users");

    private final Properties settings;
    private final Map<String, String> appKeys = new ConcurrentHashMap<>();
    private final Map<String, List<Object>> pushed = new ConcurrentHashMap<>();

    public DataLakeStub(Properties settings) {
        this.settings = settings;
    }

    private String setting(String key) {
        return System.getProperty(key, settings.getProperty(key));
    }

    private String appKey(String kind, String productType) {
        return appKeys.computeIfAbsent(kind + "/" + InsightUtilApi.getActualUserId() + "/" + productType, k -> UUID.randomUUID().toString());
    }

    private void push(String appKey, Object payload) {
        pushed.computeIfAbsent(appKey, k -> new ArrayList<>()).add(payload);
    }

    private static void log(String appKey, String payload) {
        APMInsightLogger.getLogger().log(Level.INFO, "Data lake payload for app key {0}: {1}", new Object[]{appKey, payload});
    }

    /**
     * What was pushed under the app key, in order: a DataLakePayload list per push, or the single
     * numeric payload text.
     */
    public List<Object> getPushed(String appKey) {
        return new ArrayList<>(pushed.getOrDefault(appKey, new ArrayList<>()));
    }

    @Override
    public void pushPayloadToDataLake(String appKey, List<DataLakePayload> payloads) {
        for (DataLakePayload payload : payloads) {
            log(appKey, "time " + payload.getTimestamp() + ", tags " + payload.getTags() + ", data "
                    + payload.getData().stream().map(d -> d.getName() + "=" + d.getValue() + " (count " + d.getCount() + ")").toList());
        }
        push(appKey, new ArrayList<>(payloads));
    }

    @Override
    public void pushSingleNumericPayloadToDataLake(String appKey, String payloadString) {
        log(appKey, payloadString);
        push(appKey, payloadString);
    }

    @Override
    public String getAppKeyForDataLake(String productType) {
        return appKey("payload", productType);
    }

    @Override
    public String getAppKeyForSingleNumericDataLake(String productType) {
        return appKey("singlenumeric", productType);
    }

    /**
     * The CSV of user ids of the setting that the key names, or null for an unknown key.
     */
    @Override
    public String getInternalDataLakeUsers(String usersKey) {
        String settingKey = USER_LISTS.get(usersKey);
        return settingKey == null ? null : setting(settingKey);
    }

    @Override
    public boolean getIsComponentDataLakeEnabled(String configKey) {
        String users = getInternalDataLakeUsers(configKey);
        return StringUtils.getAsListFromCSV(users).contains(String.valueOf(InsightUtilApi.getActualUserId()));
    }

    @Override
    public boolean isSingleNumericAppParamEnabled() {
        return Boolean.parseBoolean(setting("datalake.singlenumeric.appparam.enabled"));
    }

    @Override
    public String getDataCenterLocation() {
        return setting("datalake.location");
    }

    /**
     * Letters, digits, '_', '.' and '-' are kept; every other character becomes '_'.
     */
    @Override
    public String sanitizeStringForMetricName(String message) {
        return message.replaceAll("[^A-Za-z0-9_.-]", "_");
    }

    @Override
    public JSONObject getParamValueGraphData(RequestInfo requestInfo, Integer websiteId, Map responseMap) {
        throw new UnsupportedOperationException("DataLakeStub: getParamValueGraphData");
    }

    @Override
    public JSONObject getComponentsData(Map<Long, ApplicationInfo> compAppInfoMap, String cachekey, RequestInfo requestInfo) {
        throw new UnsupportedOperationException("DataLakeStub: getComponentsData");
    }

    @Override
    public JSONObject getComponentsDataForFlowmap(Map<Long, ApplicationInfo> compAppInfoMap, String cachekey, RequestInfo requestInfo, Map<String, String> additionalTagFilters) {
        throw new UnsupportedOperationException("DataLakeStub: getComponentsDataForFlowmap");
    }

    @Override
    public JSONObject getComponentsDataForFlowmap(Map<Long, ApplicationInfo> compAppInfoMap, String cachekey, RequestInfo requestInfo) {
        throw new UnsupportedOperationException("DataLakeStub: getComponentsDataForFlowmap");
    }

    @Override
    public JSONObject getComponentLinkedData(List<Long> componentIds, String linkedType, RequestInfo requestInfo) {
        throw new UnsupportedOperationException("DataLakeStub: getComponentLinkedData");
    }

    @Override
    public Map<Long, Integer> getCassStatusForApps(List<Long> websiteIDList) {
        throw new UnsupportedOperationException("DataLakeStub: getCassStatusForApps");
    }

    @Override
    public Map<Long, Integer> getCassStatusForApps() {
        throw new UnsupportedOperationException("DataLakeStub: getCassStatusForApps");
    }
}
