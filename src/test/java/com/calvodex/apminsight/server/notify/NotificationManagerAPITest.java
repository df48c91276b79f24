/*
 * Checks which activities NotificationManagerAPI passes to the sink given to init(). Each test
 * installs a fresh NotificationSinkStub, calls the tracking methods, and reads the recorded
 * actions in order. connectInfo() builds the agent-connect map with application.type,
 * agent.version and host.type, and tests change it to reach the IIS, Azure, autoscale and
 * missing-version cases. System properties a test sets are cleared in finally, so later tests see
 * the defaults.
 */
package com.calvodex.apminsight.server.notify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.calvodex.apminsight.TestEnvironment;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.stubs.NotificationSinkStub;

class NotificationManagerAPITest {

    private NotificationSinkStub sink;

    @BeforeAll
    static void start() throws Exception {
        TestEnvironment.init();
    }

    @BeforeEach
    void installSink() {
        // A new sink per test, so actions() sees only this test's activities.
        sink = new NotificationSinkStub();
        NotificationManagerAPI.init(sink);
    }

    private List<String> actions() {
        return sink.getActivities().stream().map(ActivityInfo::getAction).collect(Collectors.toList());
    }

    private static Map<String, Object> connectInfo(String type, String hostType) {
        Map<String, Object> info = new HashMap<>();
        info.put("application.type", type);
        info.put("agent.version", "6.9.1");
        info.put("host.type", hostType);
        return info;
    }

    @Test
    void newInstanceIsTrackedWithItsAgentAndUser() {
        NotificationManagerAPI.trackResourceCreation(1001L, connectInfo("JAVA", "linux"));
        assertEquals(List.of("NEW_INSTANCE"), actions());
        ActivityInfo info = sink.getActivities().get(0);
        assertEquals("JAVA", info.getAgentType());
        assertEquals("6.9.1", info.getAgentVersion());
        assertEquals(1L, info.getUserId());
    }

    @Test
    void iisAndAzureInstancesAreTrackedTwice() {
        Map<String, Object> iis = connectInfo("DOTNET", "windows");
        // source.iis set to true adds NEW_VIA_IIS ahead of the NEW_INSTANCE action.
        iis.put("source.iis", true);
        NotificationManagerAPI.trackResourceCreation(1001L, iis);
        NotificationManagerAPI.trackResourceCreation(1001L, connectInfo("DOTNET", "azure-appservice"));
        // An unknown agent type on Azure gets no Azure action.
        NotificationManagerAPI.trackResourceCreation(1001L, connectInfo("RUBY", "azure-appservice"));
        // Expected order: the IIS pair, then the Azure pair for DOTNET, then a lone NEW_INSTANCE
        // for RUBY.
        assertEquals(List.of("NEW_VIA_IIS", "NEW_INSTANCE", "NEW_VIA_AZURE", "NEW_INSTANCE", "NEW_INSTANCE"), actions());
    }

    @Test
    void autoscaleHostSendsOnlyAutoscaleUnlessTheAppIsSuspended() {
        // Only while these properties are set is aws-asg an autoscale host type and application
        // 1002 suspended: 1001 then gets only AUTOSCALE_NEW_INSTANCE, while the suspended 1002
        // falls back to NEW_INSTANCE.
        System.setProperty("autoscale.host.types", "aws-asg");
        System.setProperty("suspended.applications", "1002");
        try {
            NotificationManagerAPI.trackResourceCreation(1001L, connectInfo("JAVA", "aws-asg"));
            NotificationManagerAPI.trackResourceCreation(1002L, connectInfo("JAVA", "aws-asg"));
        } finally {
            System.clearProperty("autoscale.host.types");
            System.clearProperty("suspended.applications");
        }
        assertEquals(List.of("AUTOSCALE_NEW_INSTANCE", "NEW_INSTANCE"), actions());
    }

    @Test
    void missingAgentVersionSendsNothing() {
        Map<String, Object> info = connectInfo("JAVA", "linux");
        // Without agent.version, no activity is recorded at all.
        info.remove("agent.version");
        NotificationManagerAPI.trackResourceCreation(1001L, info);
        assertTrue(sink.getActivities().isEmpty());
    }

    @Test
    void agentUpgradeJoinsVersionsAndSkipsAutoProfilerInstances() {
        InstanceInfo manual = new InstanceInfo(2001L, "web1", "host1", 8080, "JAVA", 1.2f, -1L, false, "1.5.0");
        manual.setAddedViaAutoProfiler(false);
        InstanceInfo profiled = new InstanceInfo(2002L, "web2", "host2", 8080, "JAVA", 1.2f, -1L, false, "1.5.0");
        profiled.setAddedViaAutoProfiler(true);
        // The auto-profiler instance goes first and records nothing, so the single UPDATE comes
        // from the manual instance.
        NotificationManagerAPI.trackAgentUpgrade(profiled, "1.3");
        NotificationManagerAPI.trackAgentUpgrade(manual, "1.3");
        assertEquals(List.of("UPDATE"), actions());
        // The old version from the instance, 1.2, and the new one, 1.3, are joined with a dash.
        assertEquals("1.2-1.3", sink.getActivities().get(0).getAgentVersion());
        assertEquals("JAVA", sink.getActivities().get(0).getAgentType());
    }

    @Test
    void accountAndChildMonitorActivitiesAndExceptionsReachTheSink() {
        NotificationManagerAPI.trackApmUserActivity(42L, NotificationManagerAPI.AccountAction.UPGRADE);
        NotificationManagerAPI.trackChildMonitorActivity(43L, NotificationManagerAPI.ChildMonitorAction.DELETE);
        // intimateException adds no activity; its message goes to the sink's exception list
        // instead.
        NotificationManagerAPI.intimateException("Unable to parse payload", new Exception("bad"));
        assertEquals(List.of("UPGRADE", "DELETE"), actions());
        assertEquals(List.of(42L, 43L), sink.getActivities().stream().map(ActivityInfo::getUserId).collect(Collectors.toList()));
        assertEquals(List.of("Unable to parse payload"), sink.getExceptionMessages());
    }

    @Test
    void failingNotifierLogsItsOwnException() throws Exception {
        // This sink throws from intimateException, so the API has to catch the failure and log it
        // rather than let it escape.
        NotificationManagerAPI.init(new NotificationSinkStub() {
            public void intimateException(String logMessage, Exception e) {
                throw new IllegalStateException("sink down");
            }
        });
        // logged() captures the log records made while the call runs; the first one carries the
        // sink's exception.
        assertEquals("sink down", TestEnvironment.logged(() -> NotificationManagerAPI.intimateException("Unable to parse payload", new Exception("bad")))
                .get(0).getThrown().getMessage());
    }
}
