/*
 * Array helper that concatenates two object arrays into a new one and leaves both inputs
 * unchanged.
 */
package com.calvodex.apminsight.common.util;

/**
 * Small array helpers.
 */
public class Utils {

    /**
     * Returns a new array with the elements of first followed by those of second.
     */
    public static Object[] mergeArrays(Object[] first, Object[] second) {
        // Both inputs must be non-null, and the result is always a plain Object[], e.g. [a, b] and
        // [c] give [a, b, c].
        Object[] merged = new Object[first.length + second.length];
        System.arraycopy(first, 0, merged, 0, first.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }
}
