/*
 * Keeps, per id, a set of ResponseCode names in the shared cache under a key built from a fixed
 * prefix and the id. Every write reads the whole set, changes it and writes it back, then resets a
 * 300-second expiry. Reads turn the stored names back into ResponseCode values. Removing the last
 * code of a set deletes the key instead of storing an empty set.
 */
package com.calvodex.apminsight.server.autoprofiler.response;

import com.calvodex.apminsight.common.response.ResponseCode;
import com.calvodex.apminsight.server.APMInsightCacheAPI;

import java.util.HashSet;
import java.util.Set;

public final class AutoProfilerResponseQueue {
    /**
     * Expiry in seconds, applied again on every add and on each remove that leaves codes behind,
     * so a set lives 300 seconds past its last change.
     */
    private static final int TTL_SECONDS = 300;

    /**
     * Each id gets its own entry and expiry, so this is one read-modify-write per id.
     */
    public static void add(Long[] ids, ResponseCode rcode) {
        for (long id : ids)
            add(id,rcode);
    }
    public static void add(Long id, ResponseCode responseCode) {
        String cacheKey = getCacheKey(id);
        Set<String> responseCodes = APMInsightCacheAPI.getSet(cacheKey);
        // A missing set starts empty; adding a name already present leaves the set as it was, but
        // the entry is still rewritten and its expiry reset.
        if (responseCodes == null) {
            responseCodes = new HashSet<String>();
        }
        responseCodes.add(responseCode.name());
        APMInsightCacheAPI.addToCache(cacheKey, responseCodes);
        APMInsightCacheAPI.setExpire(cacheKey, TTL_SECONDS);
    }

    private static String getCacheKey(Long id) {
        return APMInsightCacheAPI.getCacheKeyWithId("AUTOPROFILER_RESPONSE_QUEUE", id);
    }

    public static Set<ResponseCode> getAll(Long id) {
        Set<String> responseStrings = APMInsightCacheAPI.getSet(getCacheKey(id));
        Set<ResponseCode> responseCodes = new HashSet<>();
        if (responseStrings == null || responseStrings.isEmpty()) {
            return responseCodes;
        }
        // Names that getResponseCode maps to null are dropped, so the result holds only recognized
        // codes.
        for (String responseCodeStr : responseStrings) {
            ResponseCode code = ResponseCode.getResponseCode(responseCodeStr);
            if (code != null) {
                responseCodes.add(code);
            }
        }
        return responseCodes;
    }

    public static boolean contains(Long id, ResponseCode responseCode) {
        Set<String> responseCodes = APMInsightCacheAPI.getSet(getCacheKey(id));
        // Codes are compared by name, matching how add stores them.
        return responseCodes != null && responseCodes.contains(responseCode.name());
    }

    public static void remove(Long id, ResponseCode responseCode) {
        String cacheKey = getCacheKey(id);
        Set<String> responseCodes = APMInsightCacheAPI.getSet(cacheKey);
        if (responseCodes == null) {
            return;
        }
        if (responseCodes.contains(responseCode.name())) {
            responseCodes.remove(responseCode.name());
            if (responseCodes.isEmpty()) {
                // Deleting the key rather than storing an empty set means later reads find no
                // entry for this id.
                APMInsightCacheAPI.removeFromCache(cacheKey);
            } else {
                APMInsightCacheAPI.addToCache(cacheKey, responseCodes);
                APMInsightCacheAPI.setExpire(cacheKey, TTL_SECONDS);
            }
        }
    }

    public static void remove(Long id) {
       APMInsightCacheAPI.removeFromCache(getCacheKey(id));
    }
}
