/*
 * Declares the operations on dependencies, CVE records, vulnerability counts, per-instance insert
 * times and per-user AVM alert setup that AVMUtilApi forwards to. The implementing class is handed
 * to AVMUtilApi.init at runtime.
 */
package com.calvodex.apminsight.server.avm;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public interface AVMUtil {

    Map<String, String> getCPEUriForDependencyIds(Set<String> dependencyIds);

    Map<String, String> getPurlForDependencyIds(Set<String> dependencyIds);

    /**
     * This method and the one after it take the same application, instance, map and time
     * arguments; the set holds CPE URIs here and package URLs (purls) in the other.
     */
    void addAndUpdateDependencyTable(Long applicationId,Long instanceId,Set<String> cpeuri,Map<String,JSONObject> dependencyMap,long insertTime);

    void addAndUpdateDependencyTableByPurl(Long applicationId, Long instanceId, Set<String> purls, Map<String, JSONObject> dependencyMap, long insertTime);

    Map<String,JSONObject> getDependencyObject(Set<String> dependencyId);

    Map<String,JSONObject> getCVEDetailsByDepId(Set<String> dependencyId,boolean addDescription);

    Map<String,JSONObject> getvulCVEDetails(Set<String> cveId);

    Map<String,JSONObject> getCVEDetailsBycveId(Set<String> cveId);

    JSONArray getCVEDetails(Set<String> cveId);

    JSONObject getVulnerabilityStatusCount(Long[] timeWindow);

    Map<String,JSONObject> getVulnerableEntityDetails(String entityValue,Set<String> entityKey);

    void updateDependencyLastScannedTime(List<JSONObject> lastScanTimeObj);

    Map<Long,Integer> getCurrentStatusFromCass(List<Long> apps);

    Map<String,JSONObject> getSeverityCount(Set<String> cveIds);

    Long getLastInsertTime(Long instanceId);

    void updateLastUpdateFromAgent(Long instanceId,Long insertTime);

    /**
     * Takes no arguments, so the implementation must work out the current user from its own
     * context.
     */
    boolean isAVMEnabledUser();

    JSONObject getCVERecommendation(Set<String> cveIds);

    void createAVMAlertTypeForUser();
}
