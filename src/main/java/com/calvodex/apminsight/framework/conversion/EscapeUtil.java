/*
 * Static helper that escapes text for use inside single-quoted SQL literals; a null value is
 * returned as null.
 */
package com.calvodex.apminsight.framework.conversion;

public class EscapeUtil {

    private EscapeUtil() {
    }

    /**
     * Makes the text safe inside a single-quoted SQL string literal: a backslash is doubled and a
     * single quote becomes two, e.g. it's "a\b" gives it''s "a\\b".
     */
    public static String escSplCharsAsSQL(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }
}
