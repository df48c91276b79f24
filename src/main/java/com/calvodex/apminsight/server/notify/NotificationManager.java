/*
 * Two callbacks: one per tracked activity and one for an exception with its log message.
 */
package com.calvodex.apminsight.server.notify;

/**
 * Implementation behind NotificationManagerAPI, which catches and logs whatever these throw.
 */
public interface NotificationManager {
    void intimate(ActivityInfo info) throws Exception;
    void intimateException(String logMessage, Exception e) throws Exception;
}
