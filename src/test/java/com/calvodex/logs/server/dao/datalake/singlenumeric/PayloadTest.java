/*
 * Checks the single-numeric payload model. A Payload holds tags and metrics, each Metric holds its
 * data values, and getFinalPayloadStringFromList writes a list of payloads as one JSON array. The
 * tests also cover how unit and metric type names are looked up, and show that a metric with no
 * unit cannot be serialised.
 */
package com.calvodex.logs.server.dao.datalake.singlenumeric;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

class PayloadTest {

    @Test
    void payloadListBecomesOneJsonArray() throws Exception {
        JSONObject tags = new JSONObject();
        tags.put("application_id", "1");
        Payload payload = new Payload(tags);
        // Units.fromName trims the name and ignores its case, so " Count " is accepted and later
        // written as "count".
        Metric metric = new Metric("orders", "orders", Units.fromName(" Count "), MetricType.fromName("HISTOGRAM"));
        // The count, p0 and p100 set after construction are written next to the value, so this
        // histogram's entry has all five keys.
        Value histogram = new Value(1700000000000L, 12.0);
        histogram.setCount(3L);
        histogram.setP0(2.0);
        histogram.setP100(6.0);
        metric.addDataValue(histogram);
        // This value gets no explicit count, yet it is written with count 1 and with no p0 or p100
        // keys.
        metric.addDataValue(new Value(1700000060000L, 5.0));
        payload.addMetric(metric);

        String expected = "[{\"metrics\":[{\"unit\":\"count\",\"datavalues\":[{\"p0\":2.0,\"p100\":6.0,\"_zl_timestamp\":1700000000000,\"count\":3,\"value\":12.0},"
                + "{\"_zl_timestamp\":1700000060000,\"count\":1,\"value\":5.0}],\"name\":\"orders\",\"description\":\"orders\",\"type\":\"histogram\"}],"
                + "\"tags\":{\"application_id\":\"1\"}}]";
        JSONParser parser = new JSONParser();
        // Both sides are parsed before comparing, so the key order of the written objects does not
        // matter; an empty list gives "[]".
        assertEquals(parser.parse(expected), parser.parse(Payload.getFinalPayloadStringFromList(List.of(payload))));
        assertEquals("[]", Payload.getFinalPayloadStringFromList(new ArrayList<>()));
    }

    @Test
    void namesMatchLooselyAndUnknownNamesThrow() {
        assertEquals(Units.TIME, Units.fromName(" tIME "));
        assertEquals(MetricType.RATE, MetricType.fromName("Rate"));
        assertThrows(IllegalArgumentException.class, () -> Units.fromName("bytes"));
        assertThrows(IllegalArgumentException.class, () -> MetricType.fromName("summary"));
        // A null name fails with IllegalArgumentException, the same as an unknown name, and not
        // with NullPointerException.
        assertThrows(IllegalArgumentException.class, () -> MetricType.fromName(null));
    }

    @Test
    void metricWithoutUnitCannotBeWritten() {
        // Building a metric with a null unit is allowed; only getAsJSON fails.
        Metric metric = new Metric("orders", "orders", null, MetricType.COUNT);
        assertThrows(NullPointerException.class, metric::getAsJSON);
    }
}
