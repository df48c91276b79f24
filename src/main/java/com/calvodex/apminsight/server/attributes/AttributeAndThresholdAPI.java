/*
 * Reads and writes the agent communication time of a monitor. Both go through named SQL queries on
 * the default adapter. The write also puts the new time under the monitor's
 * AGENT_LAST_COMMUNICATION_TIME cache key.
 */
package com.calvodex.apminsight.server.attributes;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightCacheAPI;

import java.util.logging.Level;

/**
 * Monitor attributes kept in the configuration database: the last time the agent reported for a
 * monitor (key transaction, key app parameter or instance), one row per monitor.
 */
public class AttributeAndThresholdAPI {

    /**
     * Null when the monitor has no time recorded, -1 when the read fails.
     */
    public static Long getAgentCommunicationTime(String resourceId) {
        try {
            // resourceId arrives as text and is converted to a long before it becomes a query
            // argument.
            String query = SQLQueryAPI.getSQLString("attributes.get.agent.communication.time", new Object[]{StringUtils.getAsLong(resourceId)});
            Object time = SQLQueryAPI.getFirstValue(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            // The stored value is passed through getAsLong, so the caller always gets a Long
            // whatever type the query returned.
            return time == null ? null : StringUtils.getAsLong(time);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching agent communication time of " + resourceId, e);
            // -1 keeps a failed read apart from the null of a monitor that has never reported.
            return -1L;
        }
    }

    /**
     * Replaces the recorded time of the monitor, in its row and its cache key; a failure is only
     * logged.
     */
    public static void updateAgentCommunicationTime(long monitorId, long time) {
        try {
            SQLQueryAPI.executeUpdate("attributes.update.agent.communication.time", new Object[]{monitorId, time}, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            // Reached only when the update did not throw, so a failed update leaves the cached
            // time unchanged.
            APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithId("AGENT_LAST_COMMUNICATION_TIME", monitorId), time);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while updating agent communication time of " + monitorId, e);
        }
    }
}
