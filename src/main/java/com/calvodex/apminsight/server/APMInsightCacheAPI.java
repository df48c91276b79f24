/*
 * Wraps each cache operation in its own pooled Jedis connection, borrowed and returned within the
 * call, so callers share only the static pool. initialize must run before any other call, since
 * every method reads pool. Writes that replace a hash or a set go through MULTI/EXEC, so the
 * delete and the refill land together.
 */
package com.calvodex.apminsight.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;

import com.calvodex.apminsight.server.util.InsightUtilApi;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Transaction;

/**
 * Static access to the shared cache (Redis, through a Jedis pool set up by initialize). Scalars
 * are stored as strings, maps as hashes of strings (list and set values as JSON arrays) and sets
 * as sets. Keys are built as prefix + "_" + id, prefix first.
 */
public class APMInsightCacheAPI {
    /**
     * Null until initialize runs; every method below borrows its connection from it.
     */
    private static JedisPool pool;

    /**
     * Connects to the cache at host:port, replacing (and closing) any earlier pool.
     */
    public static void initialize(String host, int port) {
        // Closing the old pool releases its connections before the new pool takes over.
        if (pool != null) {
            pool.close();
        }
        pool = new JedisPool(host, port);
    }

    public static String getCacheKeyWithId(String prefix, long id) {
        // Example: prefix app_cfg and id 42 give app_cfg_42.
        return prefix + "_" + id;
    }

    /**
     * Scopes the key to the current user id.
     */
    public static String getCacheKeyWithUserId(String prefix) {
        return prefix + "_" + InsightUtilApi.getActualUserId();
    }

    /**
     * Scopes the key to the current APM user name.
     */
    public static String getCacheKeyWithApmUserName(String prefix) {
        return prefix + "_" + InsightUtilApi.getApmUserName();
    }

    /**
     * Stores String.valueOf(value), so numbers come back as their text.
     */
    public static void addToCache(String key, Object value) {
        // try-with-resources gives the connection back to the pool when the call ends, also on
        // failure.
        try (Jedis jedis = pool.getResource()) {
            // A null value is stored as the text null.
            jedis.set(key, String.valueOf(value));
        }
    }

    /**
     * Replaces the hash at key. Values are stored as strings: collections as JSON arrays, anything
     * else through String.valueOf. An empty map leaves no key.
     */
    public static void addToCache(String key, Map<?, ?> map) {
        Map<String, String> hash = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object value = entry.getValue();
            // Example: {"ids": [1, 2], "n": 3} becomes ids=[1,2] and n=3; sets are copied into a
            // list first, and a null value becomes the text null.
            hash.put(String.valueOf(entry.getKey()), value instanceof Collection
                    ? JSONArray.toJSONString(new ArrayList<>((Collection<?>) value)) : String.valueOf(value));
        }
        try (Jedis jedis = pool.getResource()) {
            // MULTI queues the delete and the refill so they run as one step, and no other client
            // sees the key half replaced.
            Transaction transaction = jedis.multi();
            transaction.del(key);
            // HSET needs at least one field, so an empty map leaves only the delete.
            if (!hash.isEmpty()) {
                transaction.hset(key, hash);
            }
            transaction.exec();
        }
    }

    /**
     * Replaces the set at key with the given members. An empty set leaves no key.
     */
    public static void addToCache(String key, Set<String> members) {
        try (Jedis jedis = pool.getResource()) {
            Transaction transaction = jedis.multi();
            transaction.del(key);
            if (!members.isEmpty()) {
                // SADD needs at least one member, hence the check; duplicate members collapse in
                // the set.
                transaction.sadd(key, members.toArray(new String[0]));
            }
            transaction.exec();
        }
    }

    /**
     * Returns the string at key, or null when it is absent.
     */
    public static Object getSimpleValue(String key) {
        try (Jedis jedis = pool.getResource()) {
            return jedis.get(key);
        }
    }

    /**
     * Returns the values in the order of the keys, with null for each absent key.
     */
    public static List<String> getSimpleValue(String[] keys) {
        try (Jedis jedis = pool.getResource()) {
            return jedis.mget(keys);
        }
    }

    public static void incrementValue(String key) {
        try (Jedis jedis = pool.getResource()) {
            // INCR treats an absent key as 0, so the first call stores 1; a value that is not an
            // integer makes the call fail.
            jedis.incr(key);
        }
    }

    public static boolean isKeyExists(String key) {
        try (Jedis jedis = pool.getResource()) {
            return jedis.exists(key);
        }
    }

    public static void setExpire(String key, int seconds) {
        try (Jedis jedis = pool.getResource()) {
            // The expiry counts from now; a missing key stays missing and nothing is created.
            jedis.expire(key, seconds);
        }
    }

    public static void removeFromCache(String key) {
        try (Jedis jedis = pool.getResource()) {
            jedis.del(key);
        }
    }

    /**
     * Returns the hash at key as a fresh mutable map; an absent key gives an empty map.
     */
    public static Map<String, String> getMap(String key) {
        try (Jedis jedis = pool.getResource()) {
            // Copied into a HashMap so callers may change it.
            return new HashMap<>(jedis.hgetAll(key));
        }
    }

    public static void addToMap(String key, String field, String value) {
        try (Jedis jedis = pool.getResource()) {
            // Adds or overwrites one field and leaves the rest of the hash as it is.
            jedis.hset(key, field, value);
        }
    }

    /**
     * Returns the value of String.valueOf(field) in the hash at key, or null.
     */
    public static String getMapValue(String key, Object field) {
        try (Jedis jedis = pool.getResource()) {
            return jedis.hget(key, String.valueOf(field));
        }
    }

    /**
     * Returns the number of fields in the hash at key, 0 when it is absent.
     */
    public static Long getMapLength(String key) {
        try (Jedis jedis = pool.getResource()) {
            return jedis.hlen(key);
        }
    }

    /**
     * Removes the fields, each taken as String.valueOf(field), from the hash at key.
     */
    public static void removeFromMap(String key, Object... fields) {
        // HDEL needs at least one field, so an empty call returns without borrowing a connection.
        if (fields.length == 0) {
            return;
        }
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = String.valueOf(fields[i]);
        }
        try (Jedis jedis = pool.getResource()) {
            jedis.hdel(key, names);
        }
    }

    /**
     * Returns the members of the set at key as a mutable set, or null when it is absent.
     */
    public static Set<String> getSet(String key) {
        try (Jedis jedis = pool.getResource()) {
            Set<String> members = jedis.smembers(key);
            // Redis keeps no empty sets, so an empty reply means the key is absent.
            return members.isEmpty() ? null : new HashSet<>(members);
        }
    }
}
