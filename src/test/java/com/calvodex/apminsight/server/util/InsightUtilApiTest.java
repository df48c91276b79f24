package com.calvodex.apminsight.server.util;

import com.calvodex.apminsight.TestEnvironment;
import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.framework.db.Adapter;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.InstanceType;
import com.calvodex.apminsight.server.dao.TransactionConfigInfo;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class InsightUtilApiTest {

    static Adapter def;

    @BeforeAll
    static void setUp() throws Exception {
        TestEnvironment.init();
        def = SQLQueryAPI.getQueryEnvironment().getDefaultAdapter();
    }

    @Test
    void registeredApplicationComesWithItsInstanceAndKeys() {
        assertTrue(InsightUtilApi.getAllApplicationIds().contains(1001L));
        ApplicationInfo app = InsightUtilApi.getAllApplicationInfo(List.of(1001L)).get(1001L);
        assertEquals("orders-service", app.getApplicationName());
        assertArrayEquals(new Long[]{2001L}, app.getInstanceIds());
        InstanceInfo instance = app.getInstanceInfoById(2001L);
        assertEquals(InstanceType.JAVA, instance.getiType());
        assertEquals("orders-host-1", instance.getHost());
        assertEquals(8080, instance.getPort());
        assertEquals(7.1f, instance.getAgentVersion());
        assertEquals(1001L, instance.getApplicationId());
        assertEquals(2001L, InsightUtilApi.getInstanceIdFromMappedKey("agentkey-orders-1"));
        assertEquals(-1L, InsightUtilApi.getInstanceIdFromMappedKey("no-such-key"));
        assertEquals("agentkey-orders-service", InsightUtilApi.getMappedKeyForInstanceId(1001L));
    }

    @Test
    void hostEncryptionIsStablePerApplicationAndReversible() {
        String encrypted = InsightUtilApi.getEncryptedValue(1001L, "db-host");
        assertEquals(encrypted, InsightUtilApi.getEncryptedValue(1001L, "db-host"));
        assertNotEquals(encrypted, InsightUtilApi.getEncryptedValue(1002L, "db-host"));
        assertEquals("db-host", InsightUtilApi.getDecryptedValue(1001L, encrypted));
        assertEquals("db-host", InsightUtilApi.getDecryptedValue(1001L, "db-host"));
    }

    @Test
    void configurationsAreWrittenAndReadBack() throws Exception {
        JSONObject details = new JSONObject();
        details.put("transaction.trace.threshold", 2L);
        JSONObject pointer = InsightUtilApi.writeKeyTxnConfigData(77L, new TransactionConfigInfo(details));
        String stored = InsightUtilApi.readStoredDateFromFile(pointer.get("filePath").toString(), pointer.get("blockID").toString(), true);
        assertEquals(details, new JSONParser().parse(stored));
        SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLStringFromTemplate("REPLACE INTO apm_keytxn_config VALUES (~id~, '~pointer~')",
                Map.of("id", 3002L, "pointer", pointer.toJSONString())), def);
        assertEquals(details, InsightUtilApi.getTransactionConfiguration(3002L).get("keytxn_config"));

        Map<String, String> configMap = new HashMap<>(new AgentConfigInfo(InstanceType.JAVA).getConfigAsMapForCache());
        configMap.put("agent_specific_info", "{\"skip.pattern\":\"it's \\\\d\"}");
        AgentConfigInfo config = new AgentConfigInfo(configMap);
        InsightUtilApi.writeConfigData(3001L, "customize.agentconfig", config);
        AgentConfigInfo back = new AgentConfigInfo(SQLQueryAPI.getFirstResultAsArray("SELECT last_modified_time, apdex_threshold, sql_capture_enabled,"
                + " transaction_trace_enabled, transaction_trace_threshold, transaction_trace_sql_parametrize, transaction_trace_sql_stacktrace_threshold,"
                + " transaction_tracking_request_interval, autoupgrade_enabled, show_instance_port_number, down_alert_enabled, suppress_instance_alerts,"
                + " agent_specific_info, cloud_instance_cleanup_threshold, dc_task_schedule_frequency FROM apm_agentconfig WHERE resourceid = 3001", def));
        assertEquals(config.getConfigAsMapForAgent(), back.getConfigAsMapForAgent());
        assertEquals(config.getAgentSpecificConfig().toJSONString(), back.getAgentSpecificConfig().toJSONString());
    }

    @Test
    void appLogRecordsAreFoundInsideTheirTimeWindowOnly() throws Exception {
        long time = System.currentTimeMillis();
        JSONObject record = new JSONObject();
        record.put("instance_id", 2001L);
        record.put("dependency_id", "lib'1");
        record.put("last_scanned_time", time);
        JSONArray records = new JSONArray();
        records.add(record);
        assertTrue(InsightUtilApi.insertDataToAppLogs("platformtest", records));

        String query = SQLQueryAPI.getSQLString("avm.get.dependencyids.list", "platformtest", 2001L, time);
        JSONArray inside = (JSONArray) ApplogsQueryAPI.executeAVMQuery(query, new Long[]{time - 60000, time}, "1-1000").get("values");
        assertEquals(List.of(record), inside);
        assertTrue(((JSONArray) ApplogsQueryAPI.executeAVMQuery(query, new Long[]{time + 1, time + 60000}, "1-1000").get("values")).isEmpty());
    }
}
