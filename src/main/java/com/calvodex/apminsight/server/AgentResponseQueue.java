/*
 * Queues response codes for an agent instance in the shared cache. add reads the instance's
 * current set, adds the code's constant name, writes the whole set back and then restarts its
 * expiry.
 */
package com.calvodex.apminsight.server;

import com.calvodex.apminsight.common.response.ResponseCode;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps, per instance id, the set of response code names in the shared cache for the agent to
 * pick up. Each write restarts a 300-second expiry.
 */
public final class AgentResponseQueue {
    private static final int TTL_SECONDS = 300;

    public static void add(Long instanceId, ResponseCode responseCode) {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("AGENT_RESPONSE_QUEUE", instanceId);
        Set<String> responseCodes = APMInsightCacheAPI.getSet(cacheKey);
        // A missing or expired key starts an empty set, and since it is a set, queuing a code
        // twice keeps one entry.
        if (responseCodes == null) {
            responseCodes = new HashSet<String>();
        }
        responseCodes.add(responseCode.name());
        APMInsightCacheAPI.addToCache(cacheKey, responseCodes);
        APMInsightCacheAPI.setExpire(cacheKey, TTL_SECONDS);
    }
}
