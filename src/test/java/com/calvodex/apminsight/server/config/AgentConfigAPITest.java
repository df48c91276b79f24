/*
 * Loads agent-configuration XML into the static AgentConfigAPI.agentConfig and reads back
 * per-agent values, key-transaction values and hidden flags. The map is cleared before each test
 * because loading adds to it. write wraps the given config elements in an agent-configs root
 * inside a temporary file. The type attribute decides the Java type of each value, and the
 * duplicate-key test shows that loading stops partway, keeping the entries read before the
 * failure.
 */
package com.calvodex.apminsight.server.config;

import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.apminsight.framework.common.CodedException;
import com.calvodex.apminsight.server.dao.InstanceType;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentConfigAPITest {

    @TempDir
    Path dir;

    @BeforeEach
    void clear() {
        AgentConfigAPI.agentConfig.clear();
    }

    /**
     * Each call overwrites the same agentconfig.xml inside the test's temporary directory and
     * returns its path.
     */
    private String write(String configs) throws Exception {
        Path file = dir.resolve("agentconfig.xml");
        Files.writeString(file, "<agent-configs>" + configs + "</agent-configs>");
        return file.toString();
    }

    @Test
    void shippedFileGivesEachAgentItsDefaults() throws Exception {
        AgentConfigAPI.loadConfigFile("conf/agentconfig.xml");
        for (InstanceType type : new InstanceType[] {InstanceType.JAVA, InstanceType.DOTNET, InstanceType.PHP, InstanceType.PHP_WINDOWS, InstanceType.PYTHON}) {
            JSONObject config = AgentConfigAPI.getAgentConfig(type);
            // BOOLEAN values come back as Boolean and FLOAT values as Float, so 2f rather than 2.0
            // is expected.
            assertEquals(Boolean.TRUE, config.get("normalize.dboperation"), type.name());
            assertEquals(Boolean.FALSE, config.get("capture.all.traces"), type.name());
            assertEquals(2f, config.get("bgtransaction.trace.threshold"), type.name());
            // A key can apply to key transactions only: in the shipped file this threshold is
            // missing from the agent config but set to 2 in the key-transaction config.
            assertFalse(config.containsKey("transaction.trace.threshold"), type.name());
            assertEquals(2f, AgentConfigAPI.getKeyTransactionConfig(type).get("transaction.trace.threshold"), type.name());
            assertFalse(AgentConfigAPI.isHiddenConfig(type, "capture.all.traces"), type.name());
        }
    }

    @Test
    void childEntriesSplitAgentsHiddenAndBusinessTxn() throws Exception {
        // Pipe-separated lists in config_type and in an agent name apply one entry to every listed
        // value; child agent elements give per-agent values, while the second entry uses the short
        // agent/value attribute form.
        AgentConfigAPI.loadConfigFile(write(
                "<config key=\"transaction.trace.threshold\" type=\"FLOAT\" config_type=\"AGENT|BUSINESS_TXN\">"
                + "<agent name=\"JAVA|DOTNET\" value=\"2.5\"/><agent name=\"PHP\" value=\"1.5\" hidden=\"true\"/></config>"
                + "<config key=\"sampling\" type=\"INTEGER\" agent=\"JAVA\" value=\"3\"/>"));

        // DOTNET gets 2.5 from the JAVA|DOTNET child element.
        assertEquals(2.5f, AgentConfigAPI.getAgentConfig(InstanceType.DOTNET).get("transaction.trace.threshold"));
        assertEquals(2.5f, AgentConfigAPI.getKeyTransactionConfig(InstanceType.JAVA).get("transaction.trace.threshold"));
        // INTEGER values come back as Integer.
        assertEquals(3, AgentConfigAPI.getAgentConfig(InstanceType.JAVA).get("sampling"));
        // PHP_WINDOWS has no entry of its own, yet the hidden check below is true for it, and
        // PHP's hidden value is missing from PHP's key-transaction config.
        assertTrue(AgentConfigAPI.getAgentConfig(InstanceType.PHP_WINDOWS).isEmpty());
        assertTrue(AgentConfigAPI.getKeyTransactionConfig(InstanceType.PHP).isEmpty());
        assertTrue(AgentConfigAPI.isHiddenConfig(InstanceType.PHP_WINDOWS, "transaction.trace.threshold"));
        assertFalse(AgentConfigAPI.isHiddenConfig(InstanceType.JAVA, "transaction.trace.threshold"));
    }

    @Test
    void duplicateKeyIsRefusedAfterEarlierEntries() throws Exception {
        // Keys are compared after trimming and ignoring case, so " Normalize.DBOperation "
        // collides with the entry above it.
        String file = write("<config key=\"first\" agent=\"JAVA\" value=\"a\"/>"
                + "<config key=\"normalize.dboperation\" type=\"BOOLEAN\" agent=\"JAVA\" value=\"true\"/>"
                + "<config key=\" Normalize.DBOperation \" type=\"BOOLEAN\" agent=\"JAVA\" value=\"false\"/>");
        CodedException e = assertThrows(CodedException.class, () -> AgentConfigAPI.loadConfigFile(file));
        assertTrue(e.getMessage().startsWith("DUPLICATE_CONFIG_KEY"), e.getMessage());
        // Entries read before the duplicate stay loaded, and the first value, true, is kept.
        assertEquals(Boolean.TRUE, AgentConfigAPI.getAgentConfig(InstanceType.JAVA).get("normalize.dboperation"));
        assertEquals("a", AgentConfigAPI.getAgentConfig(InstanceType.JAVA).get("first"));
    }
}
