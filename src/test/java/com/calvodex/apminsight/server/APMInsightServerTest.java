/*
 * Runs the server entry method in-process with stdout and stderr captured, then checks the
 * returned exit code and the printed text. A start with the shipped settings returns 0, reports
 * ready and fills the static agent configuration; a missing settings file or an unreadable payload
 * file returns 1 with a message naming it.
 */
package com.calvodex.apminsight.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class APMInsightServerTest {

    /**
     * The exit code is asserted inside the try, so the finally block restores both streams even
     * when the assertion fails; otherwise later tests would print into a lost buffer. Both streams
     * write to one buffer, so a message from either one can be searched for.
     */
    private static String runAndCapture(int expectedExit, String... args) {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush is on so everything printed is already in the buffer when it is read.
        System.setOut(new PrintStream(buffer, true));
        System.setErr(new PrintStream(buffer, true));
        try {
            assertEquals(expectedExit, APMInsightServer.run(args));
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buffer.toString();
    }

    @Test
    void startLoadsTheAgentConfigAndSaysReady() throws Exception {
        String output = runAndCapture(0, "conf/apminsight.properties");

        assertTrue(output.contains("APM Insight core ready"), output);
        assertFalse(com.calvodex.apminsight.server.config.AgentConfigAPI.agentConfig.isEmpty());
    }

    @Test
    void missingSettingsOrUnreadablePayloadEndNonZero() {
        assertTrue(runAndCapture(1, "conf/no-such.properties").contains("settings file conf/no-such.properties not found"));
        // The second argument is a payload file; even with valid settings, a payload that cannot
        // be read makes the run return 1.
        String output = runAndCapture(1, "conf/apminsight.properties", "no-such-payload.json");
        assertTrue(output.contains("no-such-payload.json: not taken: unable to read the payload file"), output);
    }
}
