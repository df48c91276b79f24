/*
 * Declares the data lake client operations the server uses: graph and component data as JSON for a
 * RequestInfo, component flow-map data with or without extra tag filters, linked component
 * lookups, lookups keyed by configuration strings, per-app status maps and the data center
 * location. DataLakeCommonUtil reaches four of these methods through
 * DataLakeClientUtilService.getInstance().
 */
package com.calvodex.logs.client.util;

import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

public interface DataLakeClientUtil {
    JSONObject getParamValueGraphData(RequestInfo requestInfo, Integer websiteId, Map responseMap);
    JSONObject getComponentsData(Map<Long, ApplicationInfo> compAppInfoMap, String cachekey, RequestInfo requestInfo);
    /**
     * The map adds tag filters on top of what the request already selects.
     */
    JSONObject getComponentsDataForFlowmap(Map<Long, ApplicationInfo> compAppInfoMap, String cachekey, RequestInfo requestInfo, Map<String, String> additionalTagFilters);
    /**
     * Same operation without the additional tag filters map.
     */
    JSONObject getComponentsDataForFlowmap(Map<Long, ApplicationInfo> compAppInfoMap, String cachekey, RequestInfo requestInfo);
    JSONObject getComponentLinkedData(List<Long> componentIds, String linkedType, RequestInfo requestInfo);
    String getInternalDataLakeUsers(String usersKey);
    String sanitizeStringForMetricName(String message);
    Map<Long, Integer> getCassStatusForApps(List<Long> websiteIDList) throws Exception;
    /**
     * Form of getCassStatusForApps that takes no website ID list.
     */
    Map<Long, Integer> getCassStatusForApps() throws Exception;
    boolean isSingleNumericAppParamEnabled();
    boolean getIsComponentDataLakeEnabled(String configKey);

    String getDataCenterLocation();
}
