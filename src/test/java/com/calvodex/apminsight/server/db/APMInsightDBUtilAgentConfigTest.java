/*
 * Tests how APMInsightDBUtil reads agent configs from apm_agentconfig and keeps them in the cache.
 * The cache copy wins over the table, except that a map flagged inCache "true" is written back and
 * reset. Further tests cover application-wide config updates that fan out to instances and their
 * response queues, parsing of transaction-naming settings, and key-transaction configs stored in
 * block files. They also cover the Instance_N name counter and the all-traces check against agent
 * versions. clean() runs before and after every test, removing rows, cache keys and block
 * directories for ids 7500 to 7529.
 */
package com.calvodex.apminsight.server.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.calvodex.apminsight.TestEnvironment;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.InstanceType;
import com.calvodex.apminsight.server.dao.TransactionConfigInfo;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.util.InsightUtilApi;

/**
 * Agent and key-transaction configuration, transaction-naming settings, the instance-name counter
 * and the all-traces checks of APMInsightDBUtil, on applications 7500 (instances 7501-7503) and
 * 7510 (7511, 7512) of user 1.
 */
class APMInsightDBUtilAgentConfigTest {

    /**
     * Every cache prefix the tests touch. clean() removes each one for every id from 7500 to 7529.
     */
    private static final String[] CACHE_PREFIXES = {"INSTANCE_CONFIG_INFO", "APPLICATION_CONFIG_INFO", "PROFILEID_VS_CONFIG_INFO",
            "AGENT_RESPONSE_QUEUE", "APM_INS_NAME_COUNT", "KEYTXN_ID_VS_CONFIG_PROFILE_ID", "KEYTXN_PROFILEID_VS_CONFIG_INFO", "INSID_VS_APPID", "TRANSACTION_INFO_MAP_ID_VS_OBJECT"};

    static Object value(String query, Object... values) throws Exception {
        // Returns the first column of the first row. An empty result throws instead of returning
        // null.
        return sql(query, values).get(0)[0];
    }

    static List<Object[]> sql(String statement, Object... values) throws Exception {
        return TestEnvironment.sql(SQLQueryAPI.getQueryEnvironment().getDefaultAdapter(), statement, values);
    }

    /**
     * Runs both before and after each test, so no test sees rows or cache entries left by another.
     */
    @BeforeEach
    @AfterEach
    void clean() throws Exception {
        TestEnvironment.init();
        // Each string ends with its id column, so appending BETWEEN completes the WHERE clause.
        for (String table : new String[]{"apm_application WHERE id", "apm_instance WHERE id", "apm_agentconfig WHERE resourceid", "apm_keytxn_config WHERE resourceid", "apm_keytransaction WHERE applicationid"}) {
            sql("DELETE FROM " + table + " BETWEEN 7500 AND 7529");
        }
        for (String prefix : CACHE_PREFIXES) {
            for (long id = 7500; id < 7530; id++) {
                APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId(prefix, id));
            }
        }
        for (String profile : new String[]{"7521", "7523"}) {
            Path blocks = Paths.get("data", "keytxnconfig", profile);
            if (Files.isDirectory(blocks)) {
                try (Stream<Path> files = Files.walk(blocks)) {
                    // Reverse order deletes the files before the directories that hold them.
                    files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                }
            }
        }
    }

    void applications() throws Exception {
        sql("INSERT INTO apm_application (id, userid, name) VALUES (7500, 1, 'cfg-app'), (7510, 1, 'cfg-old-app')");
        // The names Instance_3 and Instance_7 feed the name counter. Agent versions 7.0, 7.2, 7.5
        // and the PHP 3.9 feed the all-traces check.
        sql("INSERT INTO apm_instance (id, applicationid, name, host, port, instancetype, agentversion) VALUES"
                + " (7501, 7500, 'Instance_3', 'h1', 80, 'JAVA', 7.0), (7502, 7500, 'Instance_7', 'h2', 80, 'JAVA', 7.2), (7503, 7500, 'web1', 'h3', 80, 'JAVA', 7.5),"
                + " (7511, 7510, 'old-java', 'h4', 80, 'JAVA', 7.0), (7512, 7510, 'old-php', 'h5', 80, 'PHP', 3.9)");
    }

    /** The Java defaults with another apdex threshold and the given agent-specific settings added. */
    static AgentConfigInfo config(String apdex, Map<String, Object> agentSpecific) {
        AgentConfigInfo defaults = new AgentConfigInfo(InstanceType.JAVA);
        defaults.getAgentSpecificConfig().putAll(agentSpecific);
        // The config goes through the cache map so apdex.threshold can be replaced as a string.
        // Agent-specific settings are merged first, so they appear in that map.
        Map<String, String> map = new HashMap<>(defaults.getConfigAsMapForCache());
        map.put("apdex.threshold", apdex);
        return new AgentConfigInfo(map);
    }

    @Test
    void agentConfigRowsAreCachedByInstanceApplicationAndProfile() throws Exception {
        applications();
        InsightUtilApi.writeConfigData(7501L, "customize.agentconfig", config("0.7", Map.of("capture.all.traces", true)));
        InsightUtilApi.writeConfigData(7502L, "customize.agentconfig", config("0.6", Map.of()));
        InsightUtilApi.writeConfigData(7500L, "customize.agentconfig", config("0.9", Map.of()));
        InsightUtilApi.writeConfigData(7520L, "customize.agentconfig", config("0.3", Map.of()));
        // Only application 7500 gets a port flag of 0. Instance 7501 keeps its default.
        sql("UPDATE apm_agentconfig SET show_instance_port_number = 0 WHERE resourceid = 7500");

        AgentConfigInfo instanceConfig = APMInsightDBUtil.getAgentConfigForInstanceId(7501L);
        assertEquals(0.7f, instanceConfig.getApdexThreshold());
        assertEquals(true, instanceConfig.getAgentSpecificConfig().get("capture.all.traces"));
        Map<String, String> cached = APMInsightCacheAPI.getMap("INSTANCE_CONFIG_INFO_7501");
        assertEquals("0.7", cached.get("apdex.threshold"));
        // A config just read from the table is cached with inCache "false".
        assertEquals("false", cached.get("inCache"));
        assertEquals(instanceConfig.getConfigAsMapForAgent(), new AgentConfigInfo(cached).getConfigAsMapForAgent());

        sql("UPDATE apm_agentconfig SET apdex_threshold = 0.8 WHERE resourceid = 7501");
        // The table now says 0.8, but the cached map answers 0.7.
        assertEquals(0.7f, APMInsightDBUtil.getAgentConfigForInstanceId(7501L).getApdexThreshold(), "the cached config wins");
        Map<String, AgentConfigInfo> all = APMInsightDBUtil.getAllInstanceConfig(new Long[]{7501L, 7502L});
        assertEquals(0.7f, all.get("INSTANCE_CONFIG_INFO_7501").getApdexThreshold());
        assertEquals(0.6f, all.get("INSTANCE_CONFIG_INFO_7502").getApdexThreshold());
        assertEquals("0.6", APMInsightCacheAPI.getMapValue("INSTANCE_CONFIG_INFO_7502", "apdex.threshold"));

        assertEquals(0.9f, APMInsightDBUtil.getAgentConfigForApplicationId(7500L).getApdexThreshold());
        assertEquals("0.9", APMInsightCacheAPI.getMapValue("APPLICATION_CONFIG_INFO_7500", "apdex.threshold"));
        // 7501 keeps its default true, while 7500 reads the 0 set above.
        assertEquals(Map.of(7501L, true, 7500L, false), APMInsightDBUtil.getShowInstancePortNumberForResIds(List.of(7501L, 7500L)));
        // 7503 has no row, so the result is null and nothing is cached.
        assertNull(APMInsightDBUtil.getAgentConfigForInstanceId(7503L), "no row");
        assertFalse(APMInsightCacheAPI.isKeyExists("INSTANCE_CONFIG_INFO_7503"));

        assertEquals(0.3f, APMInsightDBUtil.getAgentConfigForAgentConfigProfileId(7520L).getApdexThreshold());
        Map<String, String> changed = new HashMap<>(APMInsightCacheAPI.getMap("PROFILEID_VS_CONFIG_INFO_7520"));
        changed.put("apdex.threshold", "0.4");
        // inCache "true" marks the map as changed only in the cache.
        changed.put("inCache", "true");
        APMInsightCacheAPI.addToCache("PROFILEID_VS_CONFIG_INFO_7520", changed);
        assertEquals(0.4f, APMInsightDBUtil.getAgentConfigForAgentConfigProfileId(7520L).getApdexThreshold());
        // The read returned the cached 0.4 and also wrote it to the table.
        assertEquals(0.4f, ((Number) value("SELECT apdex_threshold FROM apm_agentconfig WHERE resourceid = 7520")).floatValue(), "a config only in the cache is written through");
    }

    @Test
    void applicationConfigChangeIsWrittenAndQueuedForEachInstance() throws Exception {
        applications();
        ApplicationInfo appInfo = APMInsightDBUtil.getApplicationInfo(7510L);
        // Application 7510 has instances 7511 and 7512, so three rows are expected.
        APMInsightDBUtil.updateApplicationConfig(appInfo, config("1.2", Map.of()));
        for (long id : new long[]{7510, 7511, 7512}) {
            assertEquals(1.2f, ((Number) value("SELECT apdex_threshold FROM apm_agentconfig WHERE resourceid = ?", id)).floatValue());
        }
        assertEquals("1.2", APMInsightCacheAPI.getMapValue("APPLICATION_CONFIG_INFO_7510", "apdex.threshold"));
        assertEquals("1.2", APMInsightCacheAPI.getMapValue("INSTANCE_CONFIG_INFO_7512", "apdex.threshold"));
        // Each instance gets the AGENT_COFIG_UPDATED message in its response queue.
        assertEquals(Set.of("AGENT_COFIG_UPDATED"), APMInsightCacheAPI.getSet("AGENT_RESPONSE_QUEUE_7511"));
        assertEquals(Set.of("AGENT_COFIG_UPDATED"), APMInsightCacheAPI.getSet("AGENT_RESPONSE_QUEUE_7512"));

        APMInsightDBUtil.updateApplicationConfig(appInfo, config("1.5", Map.of()));
        // A second update overwrites the rows that the first one created.
        assertEquals(1.5f, ((Number) value("SELECT apdex_threshold FROM apm_agentconfig WHERE resourceid = 7510")).floatValue(), "an existing config is customized");
    }

    @Test
    void transactionNamingSettingsAreParsedFromTheApplicationConfig() throws Exception {
        InsightUtilApi.writeConfigData(7505L, "customize.agentconfig", config("0.5", Map.of(
                "transaction.skip.patterns", "/health*,/ping",
                "transaction.grouping", "/api/*/users=Users\n/x.*=X=Y\nnoequals\n=E\n/a=",
                "transaction.prefix.grouping", "/shop,/store=Shop",
                "transaction.grouping.by.position", "/orders/.*:2:id\nbad:1\n/x:1:\n:1:g",
                "normalize.dboperation", false)));
        // Each comma-separated pattern has * turned into .* and is wrapped in parentheses. The
        // patterns are then joined with |, so "/health*,/ping" becomes "(/health.*)|(/ping)".
        assertEquals("(/health.*)|(/ping)", APMInsightDBUtil.getTransactionConfigByConfigName(7505L, "transaction.skip.patterns"));
        assertEquals("(/health.*)|(/ping)", APMInsightDBUtil.getSkipTxnPattern(7505L));
        assertEquals(Map.of("/api/.*/users", "Users", "/x.*", "X"), APMInsightDBUtil.getTransactionConfigByConfigName(7505L, "transaction.grouping"));
        // A prefix-grouping key keeps its commas and is not split.
        assertEquals(Map.of("/shop,/store", "Shop"), APMInsightDBUtil.getTransactionConfigByConfigName(7505L, "transaction.prefix.grouping"));
        Map<String, String[]> byPosition = (Map<String, String[]>) APMInsightDBUtil.getTransactionConfigByConfigName(7505L, "transaction.grouping.by.position");
        assertEquals(Set.of("/orders/.*"), byPosition.keySet());
        // "/orders/.*:2:id" maps to ["2", "id"]. "bad:1", "/x:1:" and ":1:g" lack a part and are
        // dropped.
        assertArrayEquals(new String[]{"2", "id"}, byPosition.get("/orders/.*"));

        AgentConfigInfo appConfig = APMInsightDBUtil.getAgentConfigForApplicationId(7505L);
        // Both a name with no setting and a null config give null.
        assertNull(APMInsightDBUtil.getTransactionConfig(7505L, "no.such.setting", appConfig));
        assertNull(APMInsightDBUtil.getTransactionConfig(7505L, "transaction.skip.patterns", null));
        assertEquals("", APMInsightDBUtil.getSkipTxnPattern(7506L), "an application without config skips nothing");
        assertFalse(APMInsightDBUtil.getDBOperationNormalizationConfig(appConfig));
        // Without a config, DB operation normalization defaults to on.
        assertTrue(APMInsightDBUtil.getDBOperationNormalizationConfig(null));
    }

    @Test
    void keyTransactionConfigIsReadFromItsProfileBlockAndWrittenBack() throws Exception {
        JSONObject profileConfig = new JSONObject(Map.of("transaction.trace.threshold", 3L));
        JSONObject ownConfig = new JSONObject(Map.of("transaction.trace.threshold", 5L));
        sql("INSERT INTO apm_keytxn_config VALUES (7521, ?)", InsightUtilApi.writeKeyTxnConfigData(7521, new TransactionConfigInfo(profileConfig)).toJSONString());
        sql("INSERT INTO apm_keytxn_config VALUES (7523, ?)", InsightUtilApi.writeKeyTxnConfigData(7523, new TransactionConfigInfo(ownConfig)).toJSONString());
        // Key transaction 7522 points to profile 7521 through the cache. 7523 has no entry, so its
        // config is read under its own id.
        APMInsightCacheAPI.addToMap("KEYTXN_ID_VS_CONFIG_PROFILE_ID_7500", "7522", "7521");

        assertEquals(profileConfig, APMInsightDBUtil.getTransactionConfig(7500L, 7522L));
        // The profile's config is cached under the profile id with inCache "false".
        assertEquals(Map.of("transaction_config", profileConfig.toJSONString(), "inCache", "false"), APMInsightCacheAPI.getMap("KEYTXN_PROFILEID_VS_CONFIG_INFO_7521"));
        assertEquals(ownConfig, APMInsightDBUtil.getTransactionConfig(7500L, 7523L), "a key transaction without profile has its own config");

        JSONObject edited = new JSONObject(Map.of("transaction.trace.threshold", 4L));
        // inCache "true" makes the next read write this edited config back.
        APMInsightCacheAPI.addToCache("KEYTXN_PROFILEID_VS_CONFIG_INFO_7521", Map.of("transaction_config", edited.toJSONString(), "inCache", "true"));
        assertEquals(edited, APMInsightDBUtil.getTransactionConfigByProfileId(7521L).getConfigDetails());
        assertEquals("false", APMInsightCacheAPI.getMapValue("KEYTXN_PROFILEID_VS_CONFIG_INFO_7521", "inCache"));
        // The table row holds a pointer with filePath and blockID, and the new config is read from
        // that block.
        JSONObject pointer = (JSONObject) new JSONParser().parse((String) value("SELECT configdetails FROM apm_keytxn_config WHERE resourceid = 7521"));
        assertEquals(edited.toJSONString(), InsightUtilApi.readStoredDateFromFile((String) pointer.get("filePath"), (String) pointer.get("blockID"), true));
        APMInsightCacheAPI.removeFromCache("KEYTXN_PROFILEID_VS_CONFIG_INFO_7521");
        // With the cache cleared, the read follows the table's new pointer to the edited config.
        assertEquals(edited, APMInsightDBUtil.getTransactionConfig(7500L, 7522L), "the new block is the profile's config");
    }

    @Test
    void aKeyTransactionWhoseProfileHasNoStoredConfigHasNoConfig() throws Exception {
        APMInsightCacheAPI.addToMap("KEYTXN_ID_VS_CONFIG_PROFILE_ID_7500", "7522", "7520");
        // Profile 7520 has no stored row, so the key transaction has no config.
        assertNull(APMInsightDBUtil.getTransactionConfig(7500L, 7522L));
    }

    @Test
    void aProfileWithoutStoredConfigLeavesTheOtherProfilesOfTheApplication() throws Exception {
        JSONObject profileConfig = new JSONObject(Map.of("transaction.trace.threshold", 3L));
        sql("INSERT INTO apm_keytxn_config VALUES (7521, ?)", InsightUtilApi.writeKeyTxnConfigData(7521, new TransactionConfigInfo(profileConfig)).toJSONString());
        // 7522 uses profile 7521, which has a stored config. 7523 uses 7520, which has none.
        sql("INSERT INTO apm_keytransaction (resourceid, transactionid, applicationid, configprofileid) VALUES (7522, 7524, 7500, 7521), (7523, 7525, 7500, 7520)");
        for (long txnId : new long[]{7524, 7525}) {
            // Transaction info is cached so that ids 7524 and 7525 resolve to the names /t7524 and
            // /t7525.
            APMInsightCacheAPI.addToMap("TRANSACTION_INFO_MAP_ID_VS_OBJECT_7500", String.valueOf(txnId), new TransactionInfo(new Object[]{txnId, "/t" + txnId, 7500L, "HTTP"}).toJSONString());
        }
        List configs = APMInsightDBUtil.getAllTxnConfigForApp(7500L, new InstanceInfo(7512, "old-php", "h5", 80, "PHP", 3.9f, -1, false, null));
        // Only profile 7521 yields a group, listing its one transaction. 7520 is skipped without
        // dropping the others.
        assertEquals(List.of(new JSONObject(Map.of("config_info", profileConfig, "transactions", List.of("/t7524")))), configs);
    }

    @Test
    void instanceNameCounterStartsAtTheHighestInstanceNumber() throws Exception {
        applications();
        // The highest N among Instance_3 and Instance_7 is 7. The name web1 does not count.
        assertEquals(7, APMInsightDBUtil.getInstanceCountWithNewNamePattern(7500L));
        assertEquals("7", APMInsightCacheAPI.getSimpleValue("APM_INS_NAME_COUNT_7500"));
        // After the increment, the cached counter reads 8.
        APMInsightDBUtil.incrInstanceNameCount(7500L);
        assertEquals(8, APMInsightDBUtil.getInstanceCountWithNewNamePattern(7500L));

        assertEquals(0, APMInsightDBUtil.getInstanceCountWithNewNamePattern(7510L), "no Instance_N name");
        // An unknown application gives 0 and leaves no counter in the cache.
        assertEquals(0, APMInsightDBUtil.getInstanceCountWithNewNamePattern(7529L), "unknown application");
        assertFalse(APMInsightCacheAPI.isKeyExists("APM_INS_NAME_COUNT_7529"));
    }

    @Test
    void allTracesNeedAnAgentRecentEnoughOnTheInstances() throws Exception {
        applications();
        AgentConfigInfo allTraces = config("0.5", Map.of("capture.all.traces", true, "capture.root.trackers", true));
        JSONObject partly = APMInsightDBUtil.isAllTracesEnabled(APMInsightDBUtil.getApplicationInfo(7500L), null, allTraces);
        assertEquals(true, partly.get("isAllTracesEnabled"));
        assertEquals(true, partly.get("isRootTrackerEnabled"));
        // Only 7501, on agent 7.0, is listed. 7502 on 7.2 and 7503 on 7.5 pass, so the message
        // counts 1 instance.
        assertEquals(List.of(List.of("Instance_3", 7501L, "ins")), partly.get("instances_details"));
        assertTrue(((String) partly.get("message")).startsWith("All traces are not captured for 1 instance: "), (String) partly.get("message"));

        JSONObject none = APMInsightDBUtil.isAllTracesEnabled(APMInsightDBUtil.getApplicationInfo(7510L), null, allTraces);
        assertEquals(false, none.get("isAllTracesEnabled"));
        // In 7510, both the 7.0 Java and the 3.9 PHP instance fall short, so the message says all
        // instances.
        assertTrue(((String) none.get("message")).startsWith("All traces are not captured for all instances: "));
        // A null config gives an empty object rather than a result with false flags.
        assertEquals(new JSONObject(), APMInsightDBUtil.isAllTracesEnabled(APMInsightDBUtil.getApplicationInfo(7500L), null, null));

        assertTrue(APMInsightDBUtil.isAllTracesEnabled(allTraces));
        assertFalse(APMInsightDBUtil.isAllTracesEnabled(config("0.5", Map.of())));
        // A null config counts as all traces off.
        assertFalse(APMInsightDBUtil.isAllTracesEnabled((AgentConfigInfo) null));
    }
}
