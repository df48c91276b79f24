/*
 * Answers data lake feature questions for the running deployment: whether the current user is a
 * beta user, whether component data lake and single-numeric app params are enabled, and which data
 * center is used. Each method first compares the collector name from InsightUtilApi with one fixed
 * collector constant and returns false or an empty string for any other collector. Otherwise it
 * asks the DataLakeClientUtil instance from DataLakeClientUtilService. The last three methods
 * catch any exception, log it at SEVERE and return the same default.
 */
package com.calvodex.logs.server.util;

import com.calvodex.apminsight.common.exception.APMException;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.util.InsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.calvodex.logs.client.util.DataLakeClientUtilService;

import java.util.logging.Level;

public class DataLakeCommonUtil {
    private String dataLakeUsersList;
    /**
     * Null until isDataLakeBetaUser first stores a result; once set, it stops later calls from
     * fetching the user list again.
     */
    private Boolean isBetaUser = null;


    public boolean isDataLakeBetaUser() {
        if (InsightUtilApi.getCollectorName().equals(InsightUtil.COLLECTORNAME.SITE24X7)) {
            // The fetch runs only while both fields are null; after a result is stored in
            // isBetaUser, later calls reuse the cached list, even a null one.
            if (dataLakeUsersList == null && isBetaUser == null) {
                try {
                    dataLakeUsersList = DataLakeClientUtilService.getInstance().getInternalDataLakeUsers("INTERNAL_DATA_LAKE_BETA_USERS");
                } catch (APMException e) {
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Exception While retreiving beta users for internal datalake", e);
                }
            }
            // Worked out again on every call: the current actual user id, turned into a string, is
            // looked up in the list parsed from the cached CSV.
            return isBetaUser = StringUtils.getAsListFromCSV(dataLakeUsersList).contains(String.valueOf(InsightUtilApi.getActualUserId()));
        } else {
            return false;
        }
    }

    public boolean isComponentDataLakeEnabled(){
        try {
            if(!InsightUtilApi.getCollectorName().equals(InsightUtil.COLLECTORNAME.SITE24X7)){
                return false;
            }
            // Any exception here, including one from getInstance, is caught below and gives false.
            return DataLakeClientUtilService.getInstance().getIsComponentDataLakeEnabled("COMPONENT_DATA_LAKE_ENABLED_USERS");
        }
        catch(Exception e){
           APMInsightLogger.getLogger().log(Level.SEVERE,"Exception While retreiving component datalake users",e);
           return false;
        }
    }

    public boolean isSingleNumericAppParamEnabled(){
        try {
            if(!InsightUtilApi.getCollectorName().equals(InsightUtil.COLLECTORNAME.SITE24X7)){
                return false;
            }
            return DataLakeClientUtilService.getInstance().isSingleNumericAppParamEnabled();
        }
        catch(Exception e){
           APMInsightLogger.getLogger().log(Level.SEVERE,"Exception While fetching beta users for single numeric app param",e);
           return false;
        }
    }

    public String getDataCenterLocation(){
        try {
            if(!InsightUtilApi.getCollectorName().equals(InsightUtil.COLLECTORNAME.SITE24X7)){
                return "";
            }
            // On any exception the caller gets an empty string, the same value a different
            // collector gets.
            return DataLakeClientUtilService.getInstance().getDataCenterLocation();
        }
        catch(Exception e){
           APMInsightLogger.getLogger().log(Level.SEVERE,"Exception While fetching DataCenter Location",e);
           return "";
        }
    }

}
