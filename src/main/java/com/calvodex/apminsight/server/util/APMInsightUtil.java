/*
 * Helpers over the raw-data database, the app logs and the cache. Disabling a memory profiler runs
 * in two steps: the first updateMemoryLeakMeta finds the instance's recent leak objects in the
 * leak-object log, and the second writes one removal event per object to the leak-event log.
 * Component flags go to the database, and user action states to a per-instance cache map.
 */
package com.calvodex.apminsight.server.util;

import com.calvodex.apminsight.common.APMInsightConstants.ApmTimeUnit;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.APMInsightConstants.APM_APPLOG_KEYS;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Query hashing and the metadata updates of components and memory-leak objects.
 */
public class APMInsightUtil {

    /** The event that the memory-leak look-ups read as "object removed". */
    private static final String OBJECT_REMOVED_EVENT = "apminsight.memoryleak.object.removed";

    /**
     * SHA-256 of the text as lower-case hex, so the same query always gets the same hash.
     */
    public static String generateHashValue(String query) {
        try {
            // The 32-byte digest of the UTF-8 bytes becomes 64 hex characters in lower case.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(query.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Every Java platform must provide SHA-256, so this is not expected in practice.
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    /**
     * Stores the component's external flag (1/0) and mapped instance id (-1: none); a failure is
     * only logged. The last argument is not used here.
     */
    public static void updateComponentMetaInfo(Long compId, long appId, Number isExt, Long mappedInsId, boolean unused) {
        try {
            // Values fill the named statement in this order: flag, mapped instance, component,
            // application; isExt goes as int, e.g. a Long 1 becomes 1.
            SQLQueryAPI.executeUpdate("update.component.meta", new Object[]{isExt.intValue(), mappedInsId, compId, appId}, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while updating meta info of component " + compId, e);
        }
    }

    /**
     * The instance's profiler is disabled: every leak object it reported in the last two weeks is
     * recorded as removed now.
     */
    public static void updateMemoryLeakMeta(long appId, long insId) {
        try {
            long now = System.currentTimeMillis();
            // The filter is text of the form instanceid=42 for instance 42.
            String query = SQLQueryAPI.getSQLString("logs.get.memleak.obj.info.by.id", new Object[]{APMInsightConstants.LEAK_OBJECT_LOG_TYPE, appId, APM_APPLOG_KEYS.instanceid.name() + "=" + insId});
            // Reads newest first over the two weeks up to now, with Integer.MAX_VALUE as the
            // result limit so no practical cap applies.
            JSONArray objects = ApplogsQueryAPI.executeMemoryLeakQuery(APMInsightConstants.LEAK_OBJECT_LOG_TYPE, query, new Long[]{now - 2L * ApmTimeUnit.Week.getValue(), now}, "DESC", Integer.MAX_VALUE);
            // An object logged more than once appears once, in the order first seen.
            Set<Long> objIds = new LinkedHashSet<>();
            for (Object object : objects) {
                objIds.add(StringUtils.getAsLong(((JSONObject) object).get(APM_APPLOG_KEYS.objectid.name())));
            }
            // The same now ends the window and timestamps the events.
            updateMemoryLeakMeta(appId, insId, objIds.toArray(new Long[0]), now);
        } catch (Exception e) {
            // Any failure, in the read or the write, is only logged.
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while updating memory leak meta of instance " + insId, e);
        }
    }

    /**
     * One removal event per object in the memory-leak event logs, at updatedTime.
     */
    public static void updateMemoryLeakMeta(Long appId, Long insId, Long[] objIds, Long updatedTime) {
        // No objects means no insert call.
        if (objIds.length == 0) {
            return;
        }
        JSONArray events = new JSONArray();
        for (Long objId : objIds) {
            JSONObject event = new JSONObject();
            event.put(APM_APPLOG_KEYS.applicationid.name(), appId);
            event.put(APM_APPLOG_KEYS.instanceid.name(), insId);
            event.put(APM_APPLOG_KEYS.memoryleakid.name(), objId);
            event.put(APM_APPLOG_KEYS.message.name(), OBJECT_REMOVED_EVENT);
            event.put(APM_APPLOG_KEYS.collectiontime.name(), updatedTime);
            // All events share the one time and go in a single insert.
            events.add(event);
        }
        InsightUtilApi.insertDataToAppLogs(APMInsightConstants.LEAK_EVENT_LOG_TYPE, events);
    }

    /**
     * Sets the user action state of each object in the instance's map in the cache.
     */
    public static void updateEnabledUserActionList(Long insId, List<Long> objIds, int state) {
        // One cache map per instance, keyed by object id as text.
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("APM_MEMORY_LEAK_USER_ACTION", insId);
        for (Long objId : objIds) {
            // A second call for the same object replaces its state; the state is stored as text,
            // e.g. 1 as "1".
            APMInsightCacheAPI.addToMap(cacheKey, String.valueOf(objId), String.valueOf(state));
        }
    }
}
