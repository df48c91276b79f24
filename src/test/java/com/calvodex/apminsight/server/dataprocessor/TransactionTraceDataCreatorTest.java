/*
 * Feeds a hand-built nested trace to TransactionTraceDataCreator and checks the parts of the array
 * it returns: the flattened items, the SQL statements, the top methods by exclusive time, the
 * remote calls by component, and the summed sqlTime. item writes the positional layout with total
 * and exclusive both set to the one value given, so exclusive times add up easily.
 */
package com.calvodex.apminsight.server.dataprocessor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

class TransactionTraceDataCreatorTest {

    /** One trace item: start, metric, component, total, exclusive, parameters, optional children. */
    private static String item(long start, String metric, String component, long exclusive, String params, String... children) {
        // Children, when present, become a seventh element holding their item arrays.
        return "[" + start + ",\"" + metric + "\",\"" + component + "\"," + exclusive + "," + exclusive + "," + params
                + (children.length == 0 ? "" : ",[" + String.join(",", children) + "]") + "]";
    }

    private static List<Object> column(JSONArray objects, String key) {
        List<Object> values = new ArrayList<>();
        // A key missing from an object adds null, keeping positions aligned with the items.
        objects.forEach(each -> values.add(((JSONObject) each).get(key)));
        return values;
    }

    @Test
    void nestedItemsGiveTheElevenPartTrace() throws Exception {
        String sql = item(1050, "MYSQL - SELECT - 127.0.0.1:3306", "MYSQL", 50, "{\"query\":\"select 1<br/>\",\"rows\":1}");
        String root = item(1000, "root", "JAVA", 100, "{}",
                item(1010, "A", "JAVA", 80, "{}", sql),
                item(1200, "B", "JAVA", 70, "{}", item(1210, "D", "JAVA", 60, "{}"), item(1300, "E", "MYSQL", 40, "{\"sid\":\"6\"}")));
        TransactionTraceDataCreator creator = new TransactionTraceDataCreator(new JSONObject(), (List) new JSONParser().parse(root), null, 1000, 1000,
                new JSONObject(), "MYSQL", Pattern.compile("MYSQL"));
        JSONArray trace = creator.getTraceAsJSON();

        assertEquals(11, trace.size());
        JSONArray items = (JSONArray) trace.get(0);
        assertEquals(List.of("root", "A", "MYSQL - SELECT - 127.0.0.1:3306", "B", "D", "E"), column(items, "metric"));
        // Ids follow depth-first order from 1. A parent is the id of the enclosing item, 0 for the
        // root, and level is the depth, so D and E both point at B (4).
        assertEquals(List.of(1L, 2L, 3L, 4L, 5L, 6L), column(items, "id"));
        assertEquals(List.of(0L, 1L, 2L, 1L, 4L, 4L), column(items, "parent"));
        assertEquals(List.of(0, 1, 2, 1, 2, 2), column(items, "level"));
        // Worked: 50 from the SQL item plus 40 from E, a MYSQL item with no query, gives 90.
        assertEquals(90L, creator.sqlTime, "the SQL item and the MYSQL item without a query");

        JSONObject statement = (JSONObject) ((JSONArray) trace.get(1)).get(0);
        // The "<br/>" is stripped from the query, host and port come from the last part of the
        // metric, and et 1100 = start 1050 + time 50.
        assertEquals(List.of("select 1", 50L, "127.0.0.1", "3306", 1100L), List.of(statement.get("query"), statement.get("time"), statement.get("hn"), statement.get("pn"), statement.get("et")));
        assertEquals(List.of("root", "A", "B", "D", "MYSQL - SELECT - 127.0.0.1:3306", "others"), column((JSONArray) trace.get(2), "metric"));
        // Worked: the top five exclusives are 100, 80, 70, 60 and 50, with E at 40 left out, and
        // 1000 − 360 = 640.
        assertEquals(640L, ((JSONObject) ((JSONArray) trace.get(2)).get(5)).get("exclusive"), "1000 less the top five");
        // The SQL item is named by its query, and E, which has no query, by its metric.
        assertEquals(Set.of("select 1", "E"), new HashSet<>(column((JSONArray) ((JSONObject) trace.get(7)).get("MYSQL"), "name")), "remote calls of MYSQL by query or metric");
    }
}
