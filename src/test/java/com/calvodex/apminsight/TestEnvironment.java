package com.calvodex.apminsight;

import com.calvodex.apminsight.server.APMInsightServer;

import java.util.Properties;

/**
 * Starts the program once per JVM the way its start does, from conf/apminsight.properties
 * (system properties of the same name win).
 */
public class TestEnvironment {

    private static Properties settings;

    public static synchronized Properties init() throws Exception {
        if (settings == null) {
            Properties props = APMInsightServer.loadSettings("conf/apminsight.properties");
            APMInsightServer.start(props);
            settings = props;
        }
        return settings;
    }
}
