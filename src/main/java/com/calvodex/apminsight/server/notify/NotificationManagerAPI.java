/*
 * Routes activity and error notifications from the server to one pluggable NotificationManager
 * held in a static field. init must be called first; until then, and after init(null), every
 * intimate call silently does nothing. The track methods build an ActivityInfo from their inputs,
 * set an action from the enums below and hand it to intimate, which forwards it to the manager.
 * Every public method catches and logs its own exceptions, so a failed notification never reaches
 * the caller.
 */
package com.calvodex.apminsight.server.notify;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.InstanceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.Map;
import java.util.logging.Level;

public class NotificationManagerAPI {

    /**
     * Shared by all callers; each init call replaces it rather than adding to it.
     */
    private static NotificationManager notifyManager = null;

    public static enum ResourceAction {
        DOWNLOAD,NEW_INSTANCE,NEW_VIA_IIS,NEW_VIA_AZURE, UNMANAGE, MANAGE, ACTIVE_DELETE, NON_ACTIVE_DELETE, UPDATE,AUTOSCALE_NEW_INSTANCE ,AUTOSCALE_MANAGE, AUTOSCALE_UNMANAGE, AUTOSCALE_ACTIVE_DELETE, AUTOSCALE_NON_ACTIVE_DELETE;
    }

    public static enum AccountAction {
        APM_MAPPING_STARTED, UPGRADE, USER_CLEANUP_SCHEDULE, USER_CLEANUP_UNSCHEDULE, DOWNGRADE, APM_MAPPING_REMOVED
    }
    
    public static enum ChildMonitorAction {
        CREATE, DELETE;
    }

    public static void init(NotificationManager notify)
    {
        notifyManager = notify;
    }

    /**
     * Failures here go to the client logger, while the other methods in this class log through the
     * general logger.
     */
    public static void intimate(ActivityInfo info) {
        try
        {
            if (notifyManager != null) {
                notifyManager.intimate(info);
            }
        }
        catch (Exception e)
        {
            APMInsightLogger.getClientLogger().log(Level.WARNING, "Unable to notify.", e);
        }
    }

    public static void intimateException(String logMessage,Exception e)
    {
        try
        {
           if(notifyManager!=null)
           {
               notifyManager.intimateException(logMessage,e);
           }
        }catch (Exception ex)
        {
            APMInsightLogger.getLogger().log(Level.WARNING, "Unable to notify.", ex);
        }
    }

    /**
     * connectInfo must hold a non-null agent.version, or toString throws and the method only logs
     * a warning without sending anything. For the Azure check a missing host.type is treated as an
     * empty string.
     */
    public static void trackResourceCreation(Long applicationId, Map connectInfo) {
        try
        {
            ActivityInfo info = new ActivityInfo();
            String insType = (String) connectInfo.get("application.type");
            info.setAgentType(insType);
            Object version = connectInfo.get("agent.version");
            info.setAgentVersion(version.toString());
            info.setTime(System.currentTimeMillis());
            info.setUserId(InsightUtilApi.getActualUserId());
            String hostType = (String) connectInfo.get("host.type");

            // Autoscaled apps that are not manually suspended send only AUTOSCALE_NEW_INSTANCE and
            // return here, skipping every branch below.
            if (InsightUtilApi.isAutoScaleSupported(applicationId, hostType)&&!InsightUtilApi.isManuallySuspendedApp(applicationId)) {
                info.setAction(ResourceAction.AUTOSCALE_NEW_INSTANCE.name());
                intimate(info);
                return;
            }
            // The IIS and Azure branches send their own notification and then fall through, so the
            // same info object is sent again below with its action overwritten to NEW_INSTANCE; an
            // IIS connect therefore produces two notifications.
            if (connectInfo.containsKey("source.iis")) {
                info.setAction(ResourceAction.NEW_VIA_IIS.name());
                intimate(info);
            } else if (InstanceType.contains(insType)) {
                String hostString = hostType != null ? hostType : "";
                if (hostString.contains("azure")) {
                    info.setAction(ResourceAction.NEW_VIA_AZURE.name());
                    intimate(info);
                }
            }
            info.setAction(ResourceAction.NEW_INSTANCE.name());
            intimate(info);

        }catch (Exception e)
        {
            APMInsightLogger.getLogger().log(Level.WARNING, "Unable to notify.", e);
        }
    }

    public static void trackAgentUpgrade(InstanceInfo instanceInfo, String newVersion){
        try{
            // Instances added through the auto profiler are not tracked as upgrades.
            if(APMInsightDBUtil.isInstanceAddedViaAutoProfiler(instanceInfo)) {
                return;
            }

            long userId = InsightUtilApi.getActualUserId();
            ActivityInfo info = new ActivityInfo(userId, instanceInfo, NotificationManagerAPI.ResourceAction.UPDATE);

            // Records the change as old-new: if info holds 4.1 after construction and newVersion
            // is 4.2, the sent agent version is 4.1-4.2.
            String version = info.getAgentVersion() + "-" + newVersion;
            info.setAgentVersion(version);
            NotificationManagerAPI.intimate(info);
        }catch (Exception e){
            APMInsightLogger.getLogger().log(Level.WARNING, "Unable to track agent update activity.", e);
        }
    }

    public static void trackApmUserActivity(long userId, NotificationManagerAPI.AccountAction action) {
        try {
            ActivityInfo info = new ActivityInfo(userId, action);
            NotificationManagerAPI.intimate(info);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Unable to track user account activity.", e);
        }
    }
    
    public static void trackChildMonitorActivity(long userId,NotificationManagerAPI.ChildMonitorAction action)  {
        try {
            ActivityInfo info = new ActivityInfo(userId, action);
            NotificationManagerAPI.intimate(info);
        } catch (Exception e) {
            // Logged at SEVERE, the only failure in this class logged above WARNING.
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to track basic monitor activity", e);
        }
    }
}
