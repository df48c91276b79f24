/*
 * Gives static access to a single AVMUtil, passing each call and its arguments straight through.
 * Callers therefore need no reference to the implementation. init must run with a non-null
 * argument before any other method is called, because each method dereferences the stored field.
 * Once an implementation is stored, later init calls change nothing.
 */
package com.calvodex.apminsight.server.avm;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

    public class AVMUtilApi {
        /**
         * Shared by every caller for as long as the class is loaded, and written only by init.
         */
        private static AVMUtil avmUtil=null;

        public static void init(AVMUtil avmUtilImpl){
            // A null argument leaves the field empty, so a later call can still set it. After a
            // non-null one is stored, the first caller keeps it.
            if(avmUtil==null){
                avmUtil=avmUtilImpl;
            }
        }
        /**
         * This and every method below returns or does exactly what the stored implementation does.
         * Nothing is cached, converted or null-checked here, so behaviour on empty or null sets is
         * whatever the implementation defines.
         */
        public static Map<String, String> getCPEUriForDependencyIds(Set<String> dependencyId){
            return avmUtil.getCPEUriForDependencyIds(dependencyId);
        }
        public static Map<String, String> getPurlForDependencyIds(Set<String> dependencyId){
            return avmUtil.getPurlForDependencyIds(dependencyId);
        }
        /**
         * Variant keyed by CPE URIs. insertedTime reaches the interface as its insertTime
         * argument.
         */
        public static void addAndUpdateDependencyTable(Long applicationID, Long instanceID, Set<String> cpeUri, Map<String,JSONObject> dependencyObj, long insertedTime){
            avmUtil.addAndUpdateDependencyTable(applicationID,instanceID,cpeUri,dependencyObj,insertedTime);
        }

        /**
         * Variant keyed by package URLs, with the same argument order as the CPE-URI update above.
         */
        public static void addAndUpdateDependencyTableByPurl(Long applicationID, Long instanceID, Set<String> purl, Map<String,JSONObject> dependencyObj, long insertedTime){
            avmUtil.addAndUpdateDependencyTableByPurl(applicationID,instanceID,purl,dependencyObj,insertedTime);
        }

        public static Map<String,JSONObject> getDependencyObject(Set<String> dependencyId){
            return avmUtil.getDependencyObject(dependencyId);
        }
        public static Map<String,JSONObject> getCVEDetailsByDepId(Set<String> dependencyId,boolean addDescription){
            return avmUtil.getCVEDetailsByDepId(dependencyId,addDescription);
        }
        public static Map<String,JSONObject> getvulCVEDetails(Set<String> cveId){
            return avmUtil.getvulCVEDetails(cveId);
        }
        public static Map<String,JSONObject> getCVEDetailsBycveId(Set<String> cveId){
            return avmUtil.getCVEDetailsBycveId(cveId);
        }
        public static JSONArray getCVEDetails(Set<String> cveId){
            return avmUtil.getCVEDetails(cveId);
        }
        public static JSONObject getVulnerabilityStatusCount(Long[] timeWindow){
            return avmUtil.getVulnerabilityStatusCount(timeWindow);
        }
        public static Map<String,JSONObject> getVulnerableEntityDetails(String entityValue,Set<String> entityKey){
            return avmUtil.getVulnerableEntityDetails(entityValue,entityKey);
        }
        public static void updateDependencyLastScannedTime(List<JSONObject> lastScanTimeObj){
            avmUtil.updateDependencyLastScannedTime(lastScanTimeObj);
        }
        public static Map<Long,Integer> getCurrentStatusFromCass(List<Long> apps){
            return avmUtil.getCurrentStatusFromCass(apps);
        }
        public static Map<String,JSONObject> getSeverityCount(Set<String> cveIds){
            return avmUtil.getSeverityCount(cveIds);
        }
        public static Long getLastInsertTime(Long instanceID){
            return avmUtil.getLastInsertTime(instanceID);
        }
        /**
         * Writes the per-instance time that getLastInsertTime reads through the same
         * implementation.
         */
        public static void updateLastUpdateFromAgent(Long instanceID,Long lastInsertedTime){
            avmUtil.updateLastUpdateFromAgent(instanceID,lastInsertedTime);
        }
        public static boolean isAVMEnabledUser(){
            return avmUtil.isAVMEnabledUser();
        }
        public static JSONObject getCVERecommendation(Set<String> cveIds){
            return avmUtil.getCVERecommendation(cveIds);
        }

        public static void createAVMAlertTypeForUser(){
            avmUtil.createAVMAlertTypeForUser();
        }
    }
