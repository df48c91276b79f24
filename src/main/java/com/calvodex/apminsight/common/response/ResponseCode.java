/*
 * Agent response codes, found from their stored names by a linear scan of the constants.
 */
package com.calvodex.apminsight.common.response;

/**
 * Codes queued for an agent to pick up; the cache stores their names.
 */
public enum ResponseCode {
    AGENT_COFIG_UPDATED;

    /**
     * Returns the code with the given name, or null for null or an unknown name.
     */
    public static ResponseCode getResponseCode(String name) {
        for (ResponseCode code : values()) {
            // Exact, case-sensitive match on the constant name; a null name equals no constant
            // name, so the loop falls through to the null return.
            if (code.name().equals(name)) {
                return code;
            }
        }
        return null;
    }
}
