/*
 * Tests a per-id queue of response codes stored in Redis as a set under the key from
 * getCacheKeyWithId. The cache is initialized once and each test's key is removed afterwards by
 * id. The tests also open separate Jedis connections to read the key's remaining time to live and
 * to plant a raw member, bypassing the queue's own methods.
 */
package com.calvodex.apminsight.server.autoprofiler.response;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvodex.apminsight.common.response.ResponseCode;
import com.calvodex.apminsight.server.APMInsightCacheAPI;

import redis.clients.jedis.Jedis;

class AutoProfilerResponseQueueTest {
    private static final long ID = 7_300_000_411L;
    /**
     * KEY must match the key the queue itself writes, since ttl() and the raw sadd below use it
     * directly.
     */
    private static final String KEY = APMInsightCacheAPI.getCacheKeyWithId("AUTOPROFILER_RESPONSE_QUEUE", ID);
    private static final ResponseCode CODE = ResponseCode.AGENT_COFIG_UPDATED;

    @BeforeAll
    static void connect() {
        APMInsightCacheAPI.initialize("127.0.0.1", 6379);
    }

    @AfterEach
    void clean() {
        AutoProfilerResponseQueue.remove(ID);
    }

    /**
     * Redis reports -2 for a missing key and -1 for a key without expiry, so a positive value
     * proves the key exists and will expire.
     */
    private static long ttl() {
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            return jedis.ttl(KEY);
        }
    }

    @Test
    void queuesCodeWithExpiryAndRemovesIt() {
        AutoProfilerResponseQueue.add(ID, CODE);
        assertEquals(Set.of(CODE), AutoProfilerResponseQueue.getAll(ID));
        assertTrue(AutoProfilerResponseQueue.contains(ID, CODE));
        // Adding a code sets an expiry of at most 300 seconds on the set.
        assertTrue(ttl() > 0 && ttl() <= 300);

        AutoProfilerResponseQueue.remove(ID, CODE);
        assertFalse(AutoProfilerResponseQueue.contains(ID, CODE));
        assertEquals(-2, ttl(), "removing the last code deletes the key");

        AutoProfilerResponseQueue.add(ID, CODE);
        // remove(ID) without a code clears every code queued for the id.
        AutoProfilerResponseQueue.remove(ID);
        assertTrue(AutoProfilerResponseQueue.getAll(ID).isEmpty());
    }

    @Test
    void unknownNamesAreDroppedAndRemainingSetKeepsItsExpiry() {
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            // A member that is not a ResponseCode name is written straight into the set, bypassing
            // add.
            jedis.sadd(KEY, "NOT_A_RESPONSE_CODE");
        }
        AutoProfilerResponseQueue.add(ID, CODE);
        // getAll drops names it cannot map to a ResponseCode instead of failing.
        assertEquals(Set.of(CODE), AutoProfilerResponseQueue.getAll(ID));

        AutoProfilerResponseQueue.remove(ID, CODE);
        assertTrue(AutoProfilerResponseQueue.getAll(ID).isEmpty());
        // After the only real code is removed, the key still exists because the unknown name
        // remains, and its positive TTL shows the expiry was set again on the remaining set.
        assertTrue(ttl() > 0 && ttl() <= 300, "the set written back gets the 300-second expiry again");
    }
}
