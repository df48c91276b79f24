/*
 * Turns loosely typed values into strings, numbers, booleans, lists and maps. A Number is
 * converted directly; anything else goes through String.valueOf and a trimmed parse, with a
 * default on failure. The CSV helpers build and split comma lists, and convertCacheMap decodes
 * JSON cache values with json-simple.
 */
package com.calvodex.apminsight.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Static conversions for values read from agent payloads, database rows and the cache. The number
 * getters give -1 for null or unparsable input, which callers read as "not found".
 */
public class StringUtils {

    /**
     * Null, blank and the literal "null" (what String.valueOf gives for a null) all count as empty.
     */
    public static boolean isEmptyString(String str) {
        // Trimming first means " null " and a run of spaces both count as empty.
        return str == null || str.trim().isEmpty() || "null".equals(str.trim());
    }

    public static long getAsLong(Object value) {
        return getAsLong(value, -1L);
    }

    public static Long getAsLong(Object value, Long defaultValue) {
        if (value instanceof Number) {
            // A Number is narrowed without rounding, so 3.9 gives 3.
            return ((Number) value).longValue();
        }
        try {
            // A null becomes the text "null", which fails to parse and gives the default; " 42 "
            // gives 42, while "4.0" gives the default.
            return Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int getAsInteger(Object value) {
        if (value instanceof Number) {
            // intValue keeps only the low 32 bits of a long, e.g. 4294967297L gives 1.
            return ((Number) value).intValue();
        }
        try {
            // Text outside the int range, such as "3000000000", fails to parse and gives -1.
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static float getAsFloat(Object value) {
        return getAsFloat(value, -1f);
    }

    public static Float getAsFloat(Object value, Float defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        try {
            // Null goes straight to the default; "2.5" gives 2.5f and "abc" gives the default.
            return value == null ? defaultValue : Float.parseFloat(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static Double getAsDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return value == null ? -1d : Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return -1d;
        }
    }

    /**
     * A Boolean is returned as is; anything else is read from its text, so null gives false.
     */
    public static boolean getAsBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // parseBoolean ignores case, so "TRUE" gives true, while "yes", "1" or the Integer 1 give
        // false.
        return value != null && Boolean.parseBoolean(String.valueOf(value).trim());
    }

    /**
     * Keeps the major and minor parts of a version, e.g. "1.5.2" gives "1.5".
     */
    public static String extractBaseVersion(String version) {
        if (version == null) {
            return null;
        }
        // split drops trailing empty parts, so "1." has one part and comes back trimmed as "1.".
        String[] parts = version.trim().split("\\.");
        return parts.length < 2 ? version.trim() : parts[0] + "." + parts[1];
    }

    /**
     * Joins the values with commas and no spaces, e.g. 3 and 9 give "3,9". With quote set, each
     * value is put in single quotes for SQL string lists. Null or empty input gives "".
     */
    public static String getAsCSV(Collection<?> values, boolean quote) {
        StringBuilder csv = new StringBuilder();
        if (values != null) {
            for (Object value : values) {
                // Every value is followed by a comma; a null element is written as the text null,
                // or 'null' when quoted.
                csv.append(quote ? "'" + value + "'" : value).append(',');
            }
        }
        // Only the final comma goes, so "3,9," becomes "3,9" and empty input stays "".
        removeLastChar(csv, ',');
        return csv.toString();
    }

    public static String getAsCSV(Object[] values, boolean quote) {
        return getAsCSV(values == null ? null : Arrays.asList(values), quote);
    }

    /**
     * Splits a comma-separated list, with the spaces around each comma dropped, e.g. "10, 21" gives
     * [10, 21]. Null or empty text gives an empty list.
     */
    public static List<String> getAsListFromCSV(String csv) {
        // A non-empty result is a fixed-size Arrays.asList view, on which add and remove throw,
        // unlike the empty ArrayList. "a,,b" keeps an empty middle part, and a trailing comma adds
        // nothing.
        return isEmptyString(csv) ? new ArrayList<>() : Arrays.asList(csv.trim().split("\\s*,\\s*"));
    }

    public static Long[] getAsLongArrayFromCSV(String csv) {
        // There is no empty check: null throws NullPointerException, and an empty or non-numeric
        // part, as in "3,,9", throws NumberFormatException. "3, 9" gives [3, 9] because each part
        // is trimmed.
        String[] parts = csv.split(",");
        Long[] result = new Long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Long.valueOf(parts[i].trim());
        }
        return result;
    }

    /**
     * Decodes the JSON values of a cache hash (lists and sets are stored as JSON arrays). Set gives
     * a LinkedHashSet, List an ArrayList. The result is a fresh mutable map; null input gives an
     * empty one.
     */
    public static <T> Map<String, T> convertCacheMap(Map<String, String> cacheMap, Class<T> type) {
        Map<String, T> result = new HashMap<>();
        if (cacheMap == null) {
            return result;
        }
        JSONParser parser = new JSONParser();
        for (Map.Entry<String, String> entry : cacheMap.entrySet()) {
            Object value;
            try {
                // json-simple gives Long or Double for numbers, String for text, and JSONArray or
                // JSONObject for containers.
                value = parser.parse(entry.getValue());
            } catch (ParseException e) {
                // One value that is not JSON stops the whole conversion, and the key is named in
                // the message.
                throw new IllegalArgumentException("Cache value of " + entry.getKey() + " is not JSON", e);
            }
            // Set is tested before Collection because a Set is also a Collection. A LinkedHashSet
            // keeps the array's order and drops repeats, e.g. [3,3,5] gives {3,5}.
            if (Set.class.isAssignableFrom(type) && value instanceof Collection) {
                value = new LinkedHashSet<>((Collection<?>) value);
            } else if (Collection.class.isAssignableFrom(type) && value instanceof Collection) {
                value = new ArrayList<>((Collection<?>) value);
            }
            // cast throws ClassCastException when the decoded value has another type, e.g. a
            // number asked for as Integer, because json-simple gives Long.
            result.put(entry.getKey(), type.cast(value));
        }
        return result;
    }

    /**
     * Drops the last character of the builder, in place, when it is the given one.
     */
    public static void removeLastChar(StringBuilder builder, char ch) {
        if (builder.length() > 0 && builder.charAt(builder.length() - 1) == ch) {
            builder.setLength(builder.length() - 1);
        }
    }
}
