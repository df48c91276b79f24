/*
 * Turns a parsed trace metric, with transaction_info and span_info sections, into one JSON log per
 * span. Each log carries root, database, kind and error fields, and the trace's error entries are
 * matched to spans by span_id. The root's service name comes from outside the payload, which is
 * why TestEnvironment.init runs first. Static helpers that format stack frames, header parameters
 * and transaction names are checked separately.
 */
package com.calvodex.apminsight.server.dataprocessor;

import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.apminsight.TestEnvironment;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

/**
 * Span logs of a trace of the Java instance 2001 of application 1001 (stubs/account.sql).
 */
class APMTraceSpanProcessorTest {

    @Test
    void eachSpanGivesOneLogWithItsRootDatabaseAndErrorFields() throws Exception {
        TestEnvironment.init();
        Map traceMetric = (Map) new JSONParser().parse("{\"transaction_info\":{\"transactionid\":345,\"t_name\":\"transaction/http/api/orders\","
                + "\"trace_id\":\"abc\",\"s_time\":1700000000000,\"r_time\":2500,\"http_method_name\":\"GET\",\"httpcode\":500,\"method_count\":3,"
                + "\"ext_components\":{\"x\":{\"HTTP\":1,\"MYSQL\":1}},\"loginfo\":[{\"span_id\":\"2\",\"err_clz\":\"java.io.IOException\",\"str\":\"boom\"}]},"
                + "\"span_info\":[{\"sid\":\"1\",\"psid\":\"\",\"time\":1700000000000,\"et\":1700000002500,\"exclusive\":200,\"component\":\"JAVA\",\"metric\":\"root\"},"
                + "{\"sid\":\"2\",\"psid\":\"1\",\"time\":1700000000100,\"et\":1700000000900,\"exclusive\":800,\"component\":\"MYSQL\",\"metric\":\"MYSQL - SELECT - orders\","
                + "\"qs\":\"select * from orders\",\"host\":\"db1\",\"port\":3306,\"exception_st\":[[\"a.B\",\"run\",\"B.java\",12]]},"
                + "{\"sid\":\"3\",\"psid\":\"1\",\"time\":1700000001000,\"et\":1700000001100,\"exclusive\":100,\"component\":\"HTTP\",\"metric\":\"call\"}]}");
        // The first two arguments are the application id and the instance id.
        JSONArray spans = new APMTraceSpanProcessor().formTraceSpanObjects(1001, 2001, traceMetric);

        assertEquals(3, spans.size());
        JSONObject root = (JSONObject) spans.get(0), db = (JSONObject) spans.get(1), call = (JSONObject) spans.get(2);
        // The span with an empty parent id is the root; its name gets a doubled slash after
        // transaction/http, one error comes from the single loginfo entry, and two external calls
        // come from the HTTP and MYSQL counts in ext_components.
        assertEquals(List.of(true, "orders-service", "JAVA", "transaction/http//api/orders", 1, 2, 345L),
                List.of(root.get("root"), root.get("svc"), root.get("styp"), root.get("org"), root.get("err_cnt"), root.get("ext_cnt"), root.get("transactionid")));
        // The MYSQL metric "MYSQL - SELECT - orders" yields SELECT/orders; the span has a host, so
        // its kind is external, and the error fields come from the loginfo entry whose span_id is
        // 2.
        assertEquals(List.of("select * from orders", "SELECT/orders", "external", true, "java.io.IOException", "boom", List.of("(a.B)(run)(B.java:12)")),
                List.of(db.get("db_stmt"), db.get("db_ops"), db.get("knd"), db.get("err"), db.get("exp"), db.get("exp_msg"), db.get("s_tr")));
        assertNull(db.get("root"));
        assertEquals("internal", call.get("knd"), "no host or ip");
    }

    @Test
    void stackFramesParametersAndNamesAreFormatted() throws Exception {
        // Each frame becomes (class)(method)(file:line) followed by a newline, and an empty class
        // part is omitted.
        assertEquals("(a.B)(run)(B.java:12)\n(f)(x.js:3)\n",
                APMTraceSpanProcessor.makeStackTraceFromData((JSONArray) new JSONParser().parse("[[\"a.B\",\"run\",\"B.java\",12],[\"\",\"f\",\"x.js\",3]]")));
        // Each header becomes a Key/Value object whose value is taken from the header's value
        // array.
        assertEquals(new JSONParser().parse("[{\"Key\":\"Accept\",\"Value\":\"gzip\"}]"),
                APMTraceSpanProcessor.formatParams((Map) new JSONParser().parse("{\"Accept\":[\"gzip\"]}")));
        // An extra slash goes before the third slash-separated segment; api/orders has no third
        // segment, so it is returned unchanged.
        assertEquals("transaction/bckgrnd//jobs/sync", APMTraceSpanProcessor.insertSplitter("transaction/bckgrnd/jobs/sync"));
        assertEquals("api/orders", APMTraceSpanProcessor.insertSplitter("api/orders"));
    }
}
