/*
 * Checks that DataLakeCommonUtil takes its data lake settings from system properties only when the
 * collector is SITE24X7. With the default collector, every flag is false and the location is empty
 * even when the properties are set. TestEnvironment is set up once for the class, and each test
 * clears the properties it set so that later tests start from the defaults.
 */
package com.calvodex.logs.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvodex.apminsight.TestEnvironment;

class DataLakeCommonUtilTest {

    /**
     * The assertions hold only if the current user set up by TestEnvironment has id 1: it is in
     * both lists here, and the later lists "7" and "10,21" leave it out.
     */
    private static final Map<String, String> ENABLED = Map.of(
            "datalake.beta.users", "7,1",
            "datalake.component.users", "1",
            "datalake.singlenumeric.appparam.enabled", "true",
            "datalake.location", "eu-west");

    @BeforeAll
    static void start() throws Exception {
        TestEnvironment.init();
    }

    @AfterEach
    void restore() {
        // Without this step, the SITE24X7 collector would carry over into the APM test and turn
        // its expectations around.
        System.clearProperty("collector.name");
        ENABLED.keySet().forEach(System::clearProperty);
    }

    @Test
    void cloudCollectorReadsTheDataLakeSettings() {
        System.setProperty("collector.name", "SITE24X7");
        ENABLED.forEach(System::setProperty);
        DataLakeCommonUtil util = new DataLakeCommonUtil();
        assertTrue(util.isDataLakeBetaUser());
        assertTrue(util.isComponentDataLakeEnabled());
        assertTrue(util.isSingleNumericAppParamEnabled());
        assertEquals("eu-west", util.getDataCenterLocation());

        // The beta list is fetched once per instance and holds whole ids; the component list is
        // read on every call.
        System.setProperty("datalake.beta.users", "10,21");
        System.setProperty("datalake.component.users", "7");
        assertTrue(util.isDataLakeBetaUser());
        assertFalse(util.isComponentDataLakeEnabled());
        // A fresh instance reads the new list, and "10,21" contains the digit 1 but not the whole
        // id 1, so the check fails.
        assertFalse(new DataLakeCommonUtil().isDataLakeBetaUser());
    }

    @Test
    void apmCollectorHasNoDataLake() {
        // collector.name is left unset here, so the default collector applies even though every
        // data lake property is set.
        ENABLED.forEach(System::setProperty);
        DataLakeCommonUtil util = new DataLakeCommonUtil();
        assertFalse(util.isDataLakeBetaUser());
        assertFalse(util.isComponentDataLakeEnabled());
        assertFalse(util.isSingleNumericAppParamEnabled());
        // The location comes back as an empty string, not null and not the configured "eu-west".
        assertEquals("", util.getDataCenterLocation());
    }
}
