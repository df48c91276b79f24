/*
 * Runnable task that reconciles the libraries reported by one application instance with the
 * dependencies already stored for that instance. Each reported entry is keyed by a package URL for
 * Java instances or by a CPE URI for the others. It is then sorted either into known entries,
 * keyed by stored dependency id, or new ones, keyed by that URL or URI. Known entries are written
 * to the application logs with their stored CVE counts and a fresh scan time through
 * addExistingDeptoApplogs, and new ones go to the dependency-table helpers. One timestamp taken at
 * the start of run is shared by every record the task writes.
 */
package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.collector.operation.OperationContext;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.metric.MetricConstants;
import com.calvodex.apminsight.framework.thread.ThreadLocalsPropagator;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.avm.AVMUtilApi;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.InstanceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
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

public class DependenciesDataProcessor extends ThreadLocalsPropagator implements Runnable, MetricConstants {
    private final long applicationId;
    private final long instanceId;
    private final List jarDataList;
    private final OperationContext context;
    /**
     * Looked up once in the constructor, so the instance details reflect the state at construction
     * time, not when run executes.
     */
    private ApplicationInfo appInfo;

    public DependenciesDataProcessor(long applicationId, long instanceId, List jarDataList, OperationContext context) {
        this.applicationId = applicationId;
        this.instanceId = instanceId;
        this.jarDataList = jarDataList;
        this.context = context;
        this.appInfo = APMInsightDBUtil.getApplicationInfo(applicationId);
    }


    /**
     * The whole reconciliation runs inside one try block. Any exception, such as an unknown
     * instance id or a missing vendor, product or version on a non-Java entry, is logged and ends
     * the run, and steps already done are not undone.
     */
    public void run() {
        try {
            long updateTime= System.currentTimeMillis();
            Set<String> cpeUris = new HashSet<String>();    //for .Net
            Set<String> purls = new HashSet<String>();      //for java
            // Chooses the keying scheme for the whole batch: JAVA uses purls, and every other
            // instance type uses CPE URIs.
            InstanceType instanceType = appInfo.getInstanceInfoById(instanceId).getiType();
            Map<String, JSONObject> oldDependencyList = new HashMap<>();
            Map<String, JSONObject> newDependencyList = new HashMap<>();
            // A null list means nothing is reconciled and no alert type is created.
            if (jarDataList != null) {
                Map<String, String> dependencyIdList;
                // Maps each stored purl or CPE URI to its dependency id; that id becomes the key
                // in oldDependencyList and is later matched against the stored rows.
                if (instanceType.equals(InstanceType.JAVA)) {
                    dependencyIdList = APMInsightDBUtil.getDependencyPurlList(instanceId);
                } else {
                    dependencyIdList = APMInsightDBUtil.getDependencyCPEUriList(instanceId);
                }
                for (JSONObject jarInfo : (List<JSONObject>) jarDataList) {
                    if(instanceType.equals(InstanceType.JAVA)){
                        // Only versions containing a hyphen are trimmed, and the cut is at the
                        // first space: "2.1-SNAPSHOT build7" becomes "2.1-SNAPSHOT", while "2.1
                        // final" is kept whole.
                        if (jarInfo.containsKey("version") && jarInfo.get("version").toString().contains("-")) {
                            jarInfo.put("version", jarInfo.get("version").toString().split(" ")[0]);
                        }
                        if (jarInfo.containsKey("purl") && !jarInfo.get("purl").toString().isEmpty()) {
                            jarInfo.put("ownership", "third-party");
                        }
                        else{
                            jarInfo.put("ownership", "unknown");
                            String purl = new StringBuilder("pkg:maven/")
                                    .append(jarInfo.get("vendor")).append("/")
                                    .append(jarInfo.get("product"))
                                    .append("@")
                                    .append(jarInfo.get("version")).toString();
                            jarInfo.put("purl", purl);
                        }
                        String purl = jarInfo.get("purl").toString();
                        // Two entries with the same purl share one map slot, and the later one
                        // wins.
                        if (dependencyIdList.containsKey(purl)) {
                            oldDependencyList.put(dependencyIdList.get(purl),jarInfo);
                        } else {
                            purls.add(purl);
                            newDependencyList.put(purl, jarInfo);
                        }
                        // Skips the CPE path below, which applies only to non-Java instances.
                        continue;
                    }
                    String cpeUri = "";
                    // The four-argument CPEAdapter form is used only when the entry has an update
                    // field.
                    if (!jarInfo.containsKey("update")) {
                        cpeUri = new CPEAdapter(jarInfo.get("vendor").toString(), jarInfo.get("product").toString(), jarInfo.get("version").toString()).getCPE();
                    } else {
                        cpeUri = new CPEAdapter(jarInfo.get("vendor").toString(), jarInfo.get("product").toString(), jarInfo.get("version").toString(), jarInfo.get("update").toString()).getCPE();
                    }
                    if (dependencyIdList.containsKey(cpeUri)) {
                        oldDependencyList.put(dependencyIdList.get(cpeUri),jarInfo);
                    } else {
                        cpeUris.add(cpeUri);
                        newDependencyList.put(cpeUri, jarInfo);
                    }
                    // Set after the entry was put into a map; the map holds the same object, so
                    // the ownership value still reaches whichever list the entry landed in.
                    jarInfo.put(APMInsightConstants.AVM_APPLOGS_KEYS.ownership,"third-party");
                }
                // When no reported entry matches a stored dependency, an AVM alert type is created
                // for the user instead of writing app-log records.
                if(oldDependencyList.size()>0) {
                    addExistingDeptoApplogs(oldDependencyList, updateTime);
                }
                else {
                	AVMUtilApi.createAVMAlertTypeForUser();
                }
                // Because one batch uses only one keying scheme, at most one of these two helpers
                // runs, and it gets the full newDependencyList.
                if (cpeUris.size() > 0) {
                    AVMUtilApi.addAndUpdateDependencyTable(applicationId, instanceId, cpeUris, newDependencyList,updateTime);
                }
                if(purls.size()>0) {
                    AVMUtilApi.addAndUpdateDependencyTableByPurl(applicationId, instanceId, purls, newDependencyList, updateTime);
                }
            }
        } catch (Exception ex) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception while parsing cpeUri ", ex);
        }
    }

    /**
     * Reads the stored dependency rows for the instance and, for each row whose dependency_id is
     * among the matched ids, builds an app-log record and a scan-time record. Rows without a
     * match, or a missing or empty values array, produce nothing.
     */
    private void addExistingDeptoApplogs(Map<String,JSONObject> oldDependencyList,long updateTime){
        Set<String> matchedDependency = oldDependencyList.keySet();
        JSONObject jsonObj = APMInsightDBUtil.getExistingDependencyList(instanceId);
        List<JSONObject> dependencyDataList = new ArrayList<>();
        if(jsonObj!=null && jsonObj.containsKey("values")){
            JSONArray arr = (JSONArray)jsonObj.get("values");
            if(arr != null && arr.size()>0){
                JSONArray dependencyList = new JSONArray();
                // Resolved once per call and stamped on every app-log record.
                String s247agentuid = InsightUtilApi.getMappedKeyForInstanceId(applicationId);
                for(int i =0;i<arr.size();i++) {
                    JSONObject row = (JSONObject) arr.get(i);
                    if (matchedDependency.contains(row.get("dependency_id").toString())) {
                        JSONObject appDependency = new JSONObject();
                        appDependency.put(APMInsightConstants.AVM_APPLOGS_KEYS.s247agentuid, s247agentuid);
                        appDependency.put(APMInsightConstants.AVM_APPLOGS_KEYS.application_id, applicationId);
                        appDependency.put(APMInsightConstants.AVM_APPLOGS_KEYS.instance_id, instanceId);
                        appDependency.put(APMInsightConstants.AVM_APPLOGS_KEYS.dependency_id, row.get("dependency_id"));
                        appDependency.put(APMInsightConstants.AVM_APPLOGS_KEYS.app_name, row.get("app_name"));
                        appDependency.put(APMInsightConstants.AVM_APPLOGS_KEYS.instance_name, row.get("instance_name"));
                        // The file path comes from the reported entry and the CVE counts come from
                        // the stored row, so each record pairs the current location with the
                        // stored severity data.
                        appDependency.put(APMInsightConstants.AVM_APPLOGS_KEYS.filepath,oldDependencyList.get(row.get("dependency_id").toString()).get("path"));
                        appDependency.put(APMInsightConstants.AVM_APPLOGS_KEYS.last_scanned_time,updateTime);
                        appDependency.put(APMInsightConstants.AVM_APPLOGS_KEYS.critical_cve_count,row.get("critical_cve_count"));
                        appDependency.put(APMInsightConstants.AVM_APPLOGS_KEYS.high_severity_cve_count,row.get("high_severity_cve_count"));
                        appDependency.put(APMInsightConstants.AVM_APPLOGS_KEYS.medium_severity_cve_count,row.get("medium_severity_cve_count"));
                        appDependency.put(APMInsightConstants.AVM_APPLOGS_KEYS.low_severity_cve_count,row.get("low_severity_cve_count"));
                        dependencyList.add(appDependency);
                        JSONObject dependencyTimeObj = new JSONObject();
                        dependencyTimeObj.put(APMInsightConstants.AVM_CLIENT_KEYS.appid, applicationId);
                        dependencyTimeObj.put(APMInsightConstants.AVM_APPLOGS_KEYS.instance_id, instanceId);
                        dependencyTimeObj.put(APMInsightConstants.AVM_APPLOGS_KEYS.dependency_id,row.get("dependency_id"));
                        dependencyTimeObj.put(APMInsightConstants.AVM_APPLOGS_KEYS.last_scanned_time,updateTime);
                        dependencyDataList.add(dependencyTimeObj);
                    }
                }
                if(dependencyList!=null && dependencyList.size()>0) {
                    // The agent's last-update time moves only if the app-log insert reports
                    // success, but the per-dependency scan times are updated in either case.
                    Boolean inserted = InsightUtilApi.insertDataToAppLogs("s247apmavmdependencies", dependencyList);
                    if(inserted){
                        AVMUtilApi.updateLastUpdateFromAgent(instanceId, updateTime);
                    }
                    AVMUtilApi.updateDependencyLastScannedTime(dependencyDataList);
                }
            }
        }
    }
}
