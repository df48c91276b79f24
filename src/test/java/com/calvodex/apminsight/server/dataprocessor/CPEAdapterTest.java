/*
 * Builds CPE 2.3 application strings from vendor, product, version and an optional update, and
 * parses such strings back into a JSON object. Missing parts are written as "*", and input that is
 * not a full CPE string parses to an empty object.
 */
package com.calvodex.apminsight.server.dataprocessor;

import static org.junit.jupiter.api.Assertions.*;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

class CPEAdapterTest {

    @Test
    void cpeIsBuiltAndReadBack() {
        CPEAdapter tomcat = new CPEAdapter("apache", "tomcat", "9.0");
        // The text starts with cpe:2.3:a, then vendor, product and version, and every remaining
        // field is "*" when no update is given.
        assertEquals("cpe:2.3:a:apache:tomcat:9.0:*:*:*:*:*:*:*", tomcat.getCPE());
        JSONObject parsed = tomcat.getPackagefromCPE(tomcat.getCPE());
        assertEquals("apache", parsed.get("vendor"));
        assertEquals("tomcat", parsed.get("product"));
        assertEquals("9.0", parsed.get("version"));
        // A "*" update is left out of the parsed object rather than stored.
        assertFalse(parsed.containsKey("update"));

        String withUpdate = new CPEAdapter("oracle", "jdk", "1.8.0", "update_202").getCPE();
        assertEquals("cpe:2.3:a:oracle:jdk:1.8.0:update_202:*:*:*:*:*:*", withUpdate);
        // Parsing does not depend on the adapter's own values; the tomcat adapter reads the jdk
        // string's update.
        assertEquals("update_202", tomcat.getPackagefromCPE(withUpdate).get("update"));
    }

    @Test
    void stringsThatAreNotCpeGiveAnEmptyObject() {
        CPEAdapter adapter = new CPEAdapter(null, null, null);
        // Null vendor, product and version are written as "*".
        assertEquals("cpe:2.3:a:*:*:*:*:*:*:*:*:*:*", adapter.getCPE());
        // A non-CPE string, null, or a CPE with too few fields all give an empty object instead of
        // an exception.
        assertTrue(adapter.getPackagefromCPE("pkg:maven/apache/tomcat@9.0").isEmpty());
        assertTrue(adapter.getPackagefromCPE(null).isEmpty());
        assertTrue(adapter.getPackagefromCPE("cpe:2.3:a:apache").isEmpty());
    }
}
