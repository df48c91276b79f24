// Stand-in for the notification service (activity tracking and exception mails) that the
// embedding program normally installs behind NotificationManagerAPI.
package com.calvodex.stubs;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.server.notify.ActivityInfo;
import com.calvodex.apminsight.server.notify.NotificationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Records a copy of each activity (the caller may send the same object again with another
 * action) and each exception message, in the order received, and logs each at INFO.
 */
public class NotificationSinkStub implements NotificationManager {

    private final List<ActivityInfo> activities = new ArrayList<>();
    private final List<String> exceptionMessages = new ArrayList<>();

    @Override
    public synchronized void intimate(ActivityInfo info) {
        APMInsightLogger.getLogger().log(Level.INFO, "Activity {0} of user {1}", new Object[]{info.getAction(), String.valueOf(info.getUserId())});
        ActivityInfo copy = new ActivityInfo();
        copy.setUserId(info.getUserId());
        copy.setAgentType(info.getAgentType());
        copy.setAgentVersion(info.getAgentVersion());
        copy.setTime(info.getTime());
        copy.setAction(info.getAction());
        activities.add(copy);
    }

    @Override
    public synchronized void intimateException(String logMessage, Exception e) {
        APMInsightLogger.getLogger().log(Level.INFO, "Exception notice: {0}", logMessage);
        exceptionMessages.add(logMessage);
    }

    public synchronized List<ActivityInfo> getActivities() {
        return new ArrayList<>(activities);
    }

    public synchronized List<String> getExceptionMessages() {
        return new ArrayList<>(exceptionMessages);
    }
}
