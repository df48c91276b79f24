/*
 * Builds AgentConfigInfo from a database-style row, from its cache string map and from
 * instance-type defaults, then checks the getters, the agent-specific JSON, round trips and
 * addNewConfig. The shipped config file is loaded once first, because the type defaults and
 * addNewConfig both read AgentConfigAPI.
 */
package com.calvodex.apminsight.server.dao;

import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.apminsight.server.config.AgentConfigAPI;

import java.util.Map;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AgentConfigInfoTest {

    @BeforeAll
    static void load() throws Exception {
        AgentConfigAPI.agentConfig.clear();
        AgentConfigAPI.loadConfigFile("conf/agentconfig.xml");
    }

    /**
     * Position 0 is the last-modified time, 1 the apdex threshold (a double that is read as a
     * float), 12 the agent-specific JSON text and 13 the cleanup threshold; the other positions
     * feed the flag and sampling getters asserted below.
     */
    private static Object[] row(Object agentSpecific, int cleanupDays) {
        return new Object[] {1700000000000L, 0.7, 1, Boolean.FALSE, 2.5, 0L, 3.0, 4, 0, true, 0, 2,
                agentSpecific, cleanupDays, 5};
    }

    @Test
    void rowFlagsAndAgentSpecificJson() {
        // A JSON false is kept as Boolean.FALSE, and the string "TRUE" for a boolean key is
        // converted to Boolean.TRUE.
        AgentConfigInfo info = new AgentConfigInfo(row("{\"normalize.dboperation\":false,\"webtransaction.trace.input.params.record\":\"TRUE\"}", 0));
        assertEquals(1700000000000L, info.getLastModifiedTime());
        assertEquals(0.7f, info.getApdexThreshold());
        assertTrue(info.isSqlCaptureEnabled());
        assertFalse(info.isTraceEnabled());
        assertFalse(info.isTraceSQLParameterize());
        assertTrue(info.isShowInstancePortNumber());
        assertTrue(info.isInstanceAlertsSuppressed());
        assertEquals(4, info.getSamplingFactor());
        assertEquals(0, info.getCloudInstanceCleanupThreshold());
        assertEquals(Boolean.FALSE, info.getAgentSpecificConfig().get("normalize.dboperation"));
        assertEquals(Boolean.TRUE, info.getAgentSpecificConfig().get("webtransaction.trace.input.params.record"));
        // An all-null row carries no agent-specific JSON, so no agent-specific info object is
        // created.
        assertNull(new AgentConfigInfo(new Object[14]).getAgentSpecificInfo());
    }

    @Test
    void cacheMapRoundTrip() {
        AgentConfigInfo info = new AgentConfigInfo(row("{\"transaction.skip.patterns\":\"/health*\"}", 0));
        info.setInCache(true);
        Map<String, String> cached = info.getConfigAsMapForCache();
        AgentConfigInfo back = new AgentConfigInfo(cached);

        // The row's cleanup threshold of 0 is written to the cache map as "7", and the map-built
        // copy reads it back as 7.
        assertEquals("7", cached.get("cloud.instance.cleanup.threshold"));
        assertEquals(7, back.getCloudInstanceCleanupThreshold());
        // Setting the original to 7 makes it comparable with the round-tripped copy; everything
        // else survives the cache map unchanged.
        info.setCloudInstanceCleanupThreshold(7);
        assertEquals(info.getConfigAsMapForAgent(), back.getConfigAsMapForAgent());
        assertEquals(info.getAgentSpecificConfig(), back.getAgentSpecificConfig());
        assertTrue(back.isInCache());
    }

    @Test
    void defaultsComeFromTheAgentType() {
        // Default sampling factors differ by type: JAVA 1, DOTNET 5, PHP_WINDOWS 3.
        assertEquals(1, new AgentConfigInfo(InstanceType.JAVA).getSamplingFactor());
        assertEquals(5, new AgentConfigInfo(InstanceType.DOTNET).getSamplingFactor());
        AgentConfigInfo php = new AgentConfigInfo(InstanceType.PHP_WINDOWS);
        assertEquals(3, php.getSamplingFactor());
        // PHP_WINDOWS starts from PHP's shipped config plus apdex.tolerance.threshold 2.0f, held
        // in its own object so later edits cannot change the shared config.
        JSONObject expected = new JSONObject(AgentConfigAPI.getAgentConfig(InstanceType.PHP));
        expected.put("apdex.tolerance.threshold", 2.0f);
        assertEquals(expected, php.getAgentSpecificConfig());
        assertNotSame(AgentConfigAPI.getAgentConfig(InstanceType.PHP), php.getAgentSpecificConfig());
    }

    @Test
    void addNewConfigDropsUnknownKeysAndAddsMissingDefaults() {
        AgentConfigInfo info = new AgentConfigInfo(row("{\"normalize.dboperation\":false,\"retired.key\":1}", 7));
        AgentSpecificInfo specific = info.getAgentSpecificInfo();
        // A key missing from the shipped JAVA config is ignored by updateConfigValue.
        specific.updateConfigValue(InstanceType.JAVA, "other.key", 1);
        assertNull(specific.getConfigValue("other.key"));

        // The first call reports a change: it drops retired.key, keeps the stored false, and adds
        // missing defaults such as bgtransaction.tracking.enabled and a tolerance of 2.8f; the
        // second call finds nothing left to change and returns false.
        assertTrue(info.addNewConfig(InstanceType.JAVA));
        assertNull(specific.getConfigValue("retired.key"));
        assertEquals(Boolean.FALSE, specific.getConfigValue("normalize.dboperation"));
        assertEquals(Boolean.TRUE, specific.getConfigValue("bgtransaction.tracking.enabled"));
        assertEquals(2.8f, specific.getConfigValue("apdex.tolerance.threshold"));
        assertFalse(info.addNewConfig(InstanceType.JAVA));
    }
}
