/*
 * Fetches app log rows for a time window in collection-time order, parses each row's JSON record
 * and filters the records in Java with a condition compiled from the log query. The query is split
 * into tokens, parsed by recursive descent into nested Condition lambdas, and then tested against
 * each row's log type and record. Both public methods go through search, which stops reading rows
 * once it has collected enough matches.
 */
package com.calvodex.apminsight.framework.applogs;

import com.calvodex.apminsight.framework.db.QueryTask;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Queries the app logs kept in the raw data database's apm_applogs table (one JSON record per row).
 * A log query is a condition over the record's fields: field=value terms, the value quoted ("..."
 * or '...') or bare and compared with the field's value as text, joined by and / or, with
 * parentheses; and binds tighter than or. The field logtype names the row's log type.
 * Example: logtype="LT_x" and applicationid=7 and (objectid=5 or objectid=7)
 */
public class ApplogsQueryAPI {

    /**
     * Ends with ORDER BY collectiontime and a space so that the caller can append ASC or DESC.
     */
    private static final String LOGS_BY_TYPE = "SELECT logtype, record FROM apm_applogs WHERE logtype = ? AND collectiontime BETWEEN ? AND ? ORDER BY collectiontime ";
    private static final String LOGS_OF_ALL_TYPES = "SELECT logtype, record FROM apm_applogs WHERE collectiontime BETWEEN ? AND ? ORDER BY collectiontime DESC";

    private ApplogsQueryAPI() {
    }

    /**
     * Up to limit records of the log type inside timeRange that match the query, ordered by
     * collection time ("ASC" or else descending).
     */
    public static JSONArray executeMemoryLeakQuery(String logType, String query, Long[] timeRange, String order, int limit) throws Exception {
        // Any order other than ASC, in any case and including null, gives DESC.
        String sql = LOGS_BY_TYPE + ("ASC".equalsIgnoreCase(order) ? "ASC" : "DESC");
        // Passing from 1 and to = limit keeps the first limit matches; with a limit of 0 or less
        // the loop reads no row.
        return search(sql, new Object[]{logType, timeRange[0], timeRange[1]}, query, 1, limit);
    }

    /**
     * {"values": records} for the records inside timeWindow that match the query, newest first,
     * from position "from" to "to" of range "from-to" (1-based, inclusive).
     */
    public static JSONObject executeAVMQuery(String query, Long[] timeWindow, String range) throws Exception {
        // range must look like "11-20"; a missing part throws ArrayIndexOutOfBoundsException and a
        // non-number throws NumberFormatException. "11-20" skips the first 10 matches and returns
        // the next 10.
        String[] bounds = range.split("-");
        int from = Integer.parseInt(bounds[0].trim());
        int to = Integer.parseInt(bounds[1].trim());
        JSONObject result = new JSONObject();
        result.put("values", search(LOGS_OF_ALL_TYPES, new Object[]{timeWindow[0], timeWindow[1]}, query, from, to));
        return result;
    }

    /**
     * The query is parsed before any SQL runs, so a malformed query throws without touching the
     * database.
     */
    private static JSONArray search(String sql, Object[] params, String query, int from, int to) throws Exception {
        Condition condition = new Parser(query).parse();
        JSONParser jsonParser = new JSONParser();
        JSONArray records = new JSONArray();
        new QueryTask(SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter(), sql, records) {
            public Object executeTask() throws Exception {
                PreparedStatement ps = prepareStatement(taskSql);
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    int matched = 0;
                    // Stops after the to-th match, so later rows are never parsed; with from 3 and
                    // to 4 the loop reads rows until the 4th match and keeps matches 3 and 4.
                    while (matched < to && rs.next()) {
                        JSONObject record = (JSONObject) jsonParser.parse(rs.getString(2));
                        // matched grows only on a match, because && skips the increment otherwise;
                        // matches before position from are counted but not kept.
                        if (condition.matches(rs.getString(1), record) && ++matched >= from) {
                            records.add(record);
                        }
                    }
                }
                return records;
            }
        }.executeBasedOnOpt();
        return records;
    }

    private interface Condition {
        boolean matches(String logType, JSONObject record);
    }

    /**
     * or-expr := and-expr ("or" and-expr)*; and-expr := term ("and" term)*;
     * term := "(" or-expr ")" | field "=" value. An empty query matches every record.
     */
    private static class Parser {
        /**
         * Each match skips leading spaces and then takes a parenthesis, an equals sign, a single-
         * or double-quoted string (which may contain spaces), or a run of characters that are not
         * spaces, parentheses or =.
         */
        private static final Pattern TOKEN = Pattern.compile("\\s*(\\(|\\)|=|\"[^\"]*\"|'[^']*'|[^\\s()=]+)");
        private final List<String> tokens = new ArrayList<>();
        private final String query;
        private int pos;

        Parser(String query) throws Exception {
            this.query = query;
            Matcher m = TOKEN.matcher(query);
            int end = 0;
            // Tokens must follow each other with only spaces between them; the loop stops at the
            // first gap or at the end of the text.
            while (m.find() && m.start() == end) {
                tokens.add(m.group(1));
                end = m.end();
            }
            // Any non-blank text left after the last token makes the query invalid.
            if (!query.substring(end).isBlank()) {
                throw new Exception("Invalid log query : " + query);
            }
        }

        Condition parse() throws Exception {
            // An empty or all-blank query gives no tokens and matches every record.
            if (tokens.isEmpty()) {
                return (logType, record) -> true;
            }
            Condition condition = orExpr();
            // Tokens left over, e.g. the stray ) in "a=1)", make the query invalid instead of
            // being ignored.
            if (pos != tokens.size()) {
                throw new Exception("Invalid log query : " + query);
            }
            return condition;
        }

        private Condition orExpr() throws Exception {
            Condition left = andExpr();
            while (isKeyword("or")) {
                pos++;
                // The copies l and r are needed because left is reassigned and a lambda captures
                // only effectively final locals. The chain nests to the left, so "a=1 or b=2 or
                // c=3" is read as ((a or b) or c).
                Condition l = left, r = andExpr();
                left = (logType, record) -> l.matches(logType, record) || r.matches(logType, record);
            }
            return left;
        }

        private Condition andExpr() throws Exception {
            // Calling term at this level, below orExpr, makes and bind tighter: "a=1 or b=2 and
            // c=3" is read as a=1 or (b=2 and c=3).
            Condition left = term();
            while (isKeyword("and")) {
                pos++;
                Condition l = left, r = term();
                left = (logType, record) -> l.matches(logType, record) && r.matches(logType, record);
            }
            return left;
        }

        private Condition term() throws Exception {
            if ("(".equals(peek())) {
                pos++;
                Condition inner = orExpr();
                expect(")");
                return inner;
            }
            // next refuses parentheses and =, so "=5" and "a=)" throw.
            String field = next();
            expect("=");
            String value = next();
            // A quoted value loses its first and last characters, so 'LT_x' is compared as LT_x.
            String expected = value.length() > 1 && (value.startsWith("\"") || value.startsWith("'")) ? value.substring(1, value.length() - 1) : value;
            return (logType, record) -> {
                // The field logtype is read from the row's logtype column, not from the record;
                // for other fields, a field missing from the record never matches.
                Object actual = "logtype".equals(field) ? logType : record.get(field);
                // Values are compared as text through String.valueOf, so applicationid=7 matches a
                // record number 7 that was parsed as Long, but not one stored as 7.0.
                return actual != null && expected.equals(String.valueOf(actual));
            };
        }

        private boolean isKeyword(String keyword) {
            // At the end peek gives null, and equalsIgnoreCase(null) is false, which ends the
            // and/or loops.
            return keyword.equalsIgnoreCase(peek());
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private String next() throws Exception {
            String token = peek();
            if (token == null || "(".equals(token) || ")".equals(token) || "=".equals(token)) {
                throw new Exception("Invalid log query : " + query);
            }
            pos++;
            return token;
        }

        private void expect(String token) throws Exception {
            if (!token.equals(peek())) {
                throw new Exception("Invalid log query : " + query);
            }
            pos++;
        }
    }
}
