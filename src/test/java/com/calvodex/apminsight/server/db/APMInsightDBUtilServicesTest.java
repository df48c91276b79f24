/*
 * Checks two APMInsightDBUtil look-ups that fall back from the cache to another source. Data-lake
 * app keys are made through whichever DataLakeLogsUtil is installed in DataLakeLogsUtilService,
 * then cached under the prefix plus the user id, so later calls succeed even with no service
 * installed. Agent communication times written through AttributeAndThresholdAPI are read from the
 * cache, or from the database once the cache entry is removed. Each test removes its keys before
 * and after, so values left by other runs cannot satisfy it.
 */
package com.calvodex.apminsight.server.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvodex.apminsight.TestEnvironment;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.attributes.AttributeAndThresholdAPI;
import com.calvodex.logs.server.util.DataLakeLogsUtil;
import com.calvodex.logs.server.util.DataLakeLogsUtilService;
import com.calvodex.stubs.DataLakeStub;

/**
 * Look-ups of APMInsightDBUtil that rest on the data-lake service and AttributeAndThresholdAPI.
 */
class APMInsightDBUtilServicesTest {

    /**
     * The tests also use this id plus 1 and plus 2; plus 1 is never written, so it stays unknown.
     */
    private static final long MONITOR_ID = 7_300_000_521L;

    @BeforeAll
    static void start() throws Exception {
        TestEnvironment.init();
    }

    @Test
    void dataLakeAppKeysAreMadeOnceAndCachedPerUser() throws Exception {
        // The service installed before the test, restored in finally.
        DataLakeLogsUtil installed = DataLakeLogsUtilService.getInstance();
        APMInsightCacheAPI.removeFromCache("TEST_DL_KEY_1");
        APMInsightCacheAPI.removeFromCache("TEST_SN_KEY_1");
        DataLakeStub dataLake = new DataLakeStub(TestEnvironment.init());
        DataLakeLogsUtilService.init(dataLake);
        try {
            // Both keys are made for user 1, so the first is cached under TEST_DL_KEY_1.
            String key = APMInsightDBUtil.getAppKeyForDataLake(1L, "TEST_DL_KEY_", "App Param Data Lake");
            String singleNumericKey = APMInsightDBUtil.getAppKeyForSingleNumericDataLake(1L, "TEST_SN_KEY_", "App Param Data Lake");
            assertNotEquals(key, singleNumericKey);
            assertEquals(key, APMInsightCacheAPI.getSimpleValue("TEST_DL_KEY_1"));

            // With no service installed, the next two calls can only succeed from the cache.
            DataLakeLogsUtilService.init(null);
            assertEquals(key, APMInsightDBUtil.getAppKeyForDataLake(1L, "TEST_DL_KEY_", "App Param Data Lake"), "served from the cache");
            assertEquals(singleNumericKey, APMInsightDBUtil.getAppKeyForSingleNumericDataLake(1L, "TEST_SN_KEY_", "App Param Data Lake"));
        } finally {
            DataLakeLogsUtilService.init(installed);
            APMInsightCacheAPI.removeFromCache("TEST_DL_KEY_1");
            APMInsightCacheAPI.removeFromCache("TEST_SN_KEY_1");
        }
    }

    @Test
    void agentCommunicationTimeComesFromTheCacheThenTheDatabase() {
        // The cache key is built from the base name and the monitor id.
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("AGENT_LAST_COMMUNICATION_TIME", MONITOR_ID);
        APMInsightCacheAPI.removeFromCache(cacheKey);
        APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("AGENT_LAST_COMMUNICATION_TIME", MONITOR_ID + 1));
        AttributeAndThresholdAPI.updateAgentCommunicationTime(MONITOR_ID, 1_700_000_040_000L);
        try {
            assertEquals(1_700_000_040_000L, APMInsightDBUtil.getAgentLastCommunicatedTime(MONITOR_ID));
            assertEquals("1700000040000", APMInsightCacheAPI.getSimpleValue(cacheKey));

            AttributeAndThresholdAPI.updateAgentCommunicationTime(MONITOR_ID, 1_700_000_100_000L);
            assertEquals(1_700_000_100_000L, APMInsightDBUtil.getAgentLastCommunicatedTime(MONITOR_ID), "the cache follows each update");
            APMInsightCacheAPI.removeFromCache(cacheKey);
            // With the cache entry removed the newer time still comes back, so the update also
            // reached the database.
            assertEquals(1_700_000_100_000L, APMInsightDBUtil.getAgentLastCommunicatedTime(MONITOR_ID));
            AttributeAndThresholdAPI.updateAgentCommunicationTime(MONITOR_ID + 2, 1_700_000_160_000L);
            // The list form returns the times as strings, in the order of the ids given.
            assertEquals(List.of("1700000100000", "1700000160000"), APMInsightDBUtil.getAgentLastCommunicatedTime(List.of(MONITOR_ID, MONITOR_ID + 2)));

            // -1 is returned when neither the cache nor the database has a time.
            assertEquals(-1L, APMInsightDBUtil.getAgentLastCommunicatedTime(MONITOR_ID + 1), "unknown in both");
        } finally {
            APMInsightCacheAPI.removeFromCache(cacheKey);
            APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("AGENT_LAST_COMMUNICATION_TIME", MONITOR_ID + 2));
        }
    }
}
