// Stand-in for the account platform that the embedding program normally provides behind
// InsightUtilApi: the current user, its flags and limits, applications and instances, host
// encryption, the configuration and file stores, and the app-log store.
package com.calvodex.stubs;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.conversion.EscapeUtil;
import com.calvodex.apminsight.framework.db.Adapter;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.thread.ThreadLocalsPropagator;
import com.calvodex.apminsight.server.dao.APMRequestAttribute;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.AppLogicInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.FunctionInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.ResourceLimit;
import com.calvodex.apminsight.server.dao.ServerlessApplicationInfo;
import com.calvodex.apminsight.server.dao.TransactionConfigInfo;
import com.calvodex.apminsight.server.util.InsightUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

/**
 * Settings are read at call time, a system property of the same name winning over the settings
 * given here. Database work goes through the named SQL of sql/platform.sql.
 */
public class AccountPlatformInsightUtil implements InsightUtil {

    private final Properties settings;
    private final ThreadLocal<Long> userId;
    private final ThreadLocal<String> userName;

    public AccountPlatformInsightUtil(Properties settings) {
        this.settings = settings;
        // The current user starts as the configured one on every thread; ThreadLocalsPropagator
        // carries the creator's value to the worker threads.
        this.userId = ThreadLocal.withInitial(() -> Long.valueOf(setting("user.id").trim()));
        this.userName = ThreadLocal.withInitial(() -> setting("apm.user.name"));
        ThreadLocalsPropagator.register(userId);
        ThreadLocalsPropagator.register(userName);
    }

    private String setting(String key) {
        return System.getProperty(key, settings.getProperty(key));
    }

    private int intSetting(String key) {
        return Integer.parseInt(setting(key).trim());
    }

    private List<String> csvSetting(String key) {
        return StringUtils.getAsListFromCSV(setting(key));
    }

    private static Adapter defaultAdapter() {
        return SQLQueryAPI.getQueryEnvironment().getDefaultAdapter();
    }

    interface Run<T> {
        T run(String sql, Adapter adapter) throws Exception;
    }

    /** Fills the named template, runs it on the adapter and rethrows; shared by the stand-ins here. */
    static <T> T query(Run<T> run, Adapter adapter, String queryName, Object... values) {
        try {
            return run.run(SQLQueryAPI.getSQLString(queryName, values), adapter);
        } catch (Exception e) {
            throw new IllegalStateException("Query " + queryName + " failed", e);
        }
    }

    private static List<Long> longList(String queryName, Object... values) {
        List<Long> result = new ArrayList<>();
        for (Object value : query((sql, adapter) -> SQLQueryAPI.getAsList(sql, 1, adapter), defaultAdapter(), queryName, values)) {
            result.add(StringUtils.getAsLong(value));
        }
        return result;
    }

    private static List<Object[]> rows(String queryName, Object... values) {
        return query(SQLQueryAPI::getAsListOfArray, defaultAdapter(), queryName, values);
    }

    private static Object firstValue(String queryName, Object... values) {
        return query(SQLQueryAPI::getFirstValue, defaultAdapter(), queryName, values);
    }

    @Override
    public long getActualUserId() {
        return userId.get();
    }

    @Override
    public String getApmUserName() {
        return userName.get();
    }

    @Override
    public COLLECTORNAME getCollectorName() {
        String name = setting("collector.name");
        return StringUtils.isEmptyString(name) ? COLLECTORNAME.APM : COLLECTORNAME.valueOf(name.trim());
    }

    @Override
    public List<Long> getAllApplicationIds() {
        return longList("platform.get.application.ids", getActualUserId(), 0);
    }

    @Override
    public Map<Long, ApplicationInfo> getAllApplicationInfo(List<Long> applicationIds) {
        String ids = StringUtils.getAsCSV(applicationIds, false);
        Map<Long, List<InstanceInfo>> instances = new HashMap<>();
        for (Object[] row : rows("platform.get.instances.byappids", ids)) {
            InstanceInfo info = new InstanceInfo((Long) row[0], (String) row[2], (String) row[3], StringUtils.getAsInteger(row[4]), (String) row[5],
                    StringUtils.getAsFloat(row[6]), (Long) row[7], StringUtils.getAsBoolean(row[8]), (Long) row[9], (String) row[10]);
            info.setApplicationId((Long) row[1]);
            instances.computeIfAbsent((Long) row[1], k -> new ArrayList<>()).add(info);
        }
        Map<Long, ApplicationInfo> result = new LinkedHashMap<>();
        for (Object[] row : rows("platform.get.applications.byids", ids)) {
            Long appId = (Long) row[0];
            List<InstanceInfo> appInstances = instances.getOrDefault(appId, new ArrayList<>());
            appInstances.forEach(info -> info.setApplicationName((String) row[1]));
            result.put(appId, new ApplicationInfo(appId, (String) row[1], appInstances));
        }
        return result;
    }

    @Override
    public List<Long> getServerlessApplicationIds() {
        return longList("platform.get.application.ids", getActualUserId(), 1);
    }

    @Override
    public Map<Long, ServerlessApplicationInfo> getAllServerlessApplicationInfo(List<Long> applicationIds) {
        String ids = StringUtils.getAsCSV(applicationIds, false);
        Map<Long, List<FunctionInfo>> functions = new HashMap<>();
        for (Object[] row : rows("platform.get.functions.byappids", ids)) {
            functions.computeIfAbsent((Long) row[1], k -> new ArrayList<>()).add(new FunctionInfo((Long) row[0], (String) row[2], (String) row[3]));
        }
        Map<Long, List<AppLogicInfo>> appLogics = new HashMap<>();
        for (Object[] row : rows("platform.get.applogics.byappids", ids)) {
            appLogics.computeIfAbsent((Long) row[1], k -> new ArrayList<>()).add(new AppLogicInfo((Long) row[0], (String) row[2]));
        }
        Map<Long, ServerlessApplicationInfo> result = new LinkedHashMap<>();
        for (Object[] row : rows("platform.get.applications.byids", ids)) {
            Long appId = (Long) row[0];
            result.put(appId, new ServerlessApplicationInfo(appId, (String) row[1],
                    functions.getOrDefault(appId, new ArrayList<>()), appLogics.getOrDefault(appId, new ArrayList<>())));
        }
        return result;
    }

    /**
     * AES keyed by SHA-256 of the encryption key and the application id; ECB, so the same host
     * always gives the same text.
     */
    private Cipher hostCipher(int mode, long applicationId) throws GeneralSecurityException {
        byte[] key = MessageDigest.getInstance("SHA-256").digest((setting("host.encryption.key") + ":" + applicationId).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }

    /**
     * Text that is not an encrypted value comes back unchanged, so a host that a caller passes in
     * plain decrypts to itself.
     */
    @Override
    public String getDecryptedValue(long applicationId, String value) {
        try {
            return new String(hostCipher(Cipher.DECRYPT_MODE, applicationId).doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return value;
        }
    }

    @Override
    public String getEncryptedValue(long applicationId, String value) {
        try {
            return Base64.getEncoder().encodeToString(hostCipher(Cipher.ENCRYPT_MODE, applicationId).doFinal(value.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Host encryption failed", e);
        }
    }

    @Override
    public Long getInstanceIdFromMappedKey(String agentKey) {
        Object instanceId = firstValue("platform.get.resourceid.bymappedkey", EscapeUtil.escSplCharsAsSQL(agentKey));
        return instanceId == null ? -1L : StringUtils.getAsLong(instanceId);
    }

    /**
     * The key mapped to the resource (instance or application) id, or null when none is.
     */
    @Override
    public String getMappedKeyForInstanceId(long id) {
        return (String) firstValue("platform.get.mappedkey.byresourceid", id);
    }

    /**
     * -1 when the instance is mapped to no server monitor.
     */
    @Override
    public long getMappedServerMonitor(long instanceId) {
        Object serverId = firstValue("platform.get.servermonitor.byinstanceid", instanceId);
        return serverId == null ? -1L : StringUtils.getAsLong(serverId);
    }

    @Override
    public List<Long> getMonitorGroupsIdsAssociatedToMonitors(List<Long> monitorIds) {
        return longList("platform.get.monitorgroups.bymonitorids", StringUtils.getAsCSV(monitorIds, false));
    }

    /**
     * The application's request attributes (apm_request_attribute), when it belongs to the user.
     */
    @Override
    public List<APMRequestAttribute> getRequestAttributesForApplication(long applicationId, long userId) {
        List<APMRequestAttribute> attributes = new ArrayList<>();
        for (Object[] row : rows("platform.get.request.attributes.byapp", applicationId, userId)) {
            attributes.add(new APMRequestAttribute((String) row[0], (String) row[1], (String) row[2], (String) row[3]));
        }
        return attributes;
    }

    /**
     * Null when either bound is missing from the settings.
     */
    @Override
    public Long[] getSasRangeForS24x7User() {
        String from = setting("sas.range.from");
        String to = setting("sas.range.to");
        if (StringUtils.isEmptyString(from) || StringUtils.isEmptyString(to)) {
            return null;
        }
        return new Long[]{Long.valueOf(from.trim()), Long.valueOf(to.trim())};
    }

    @Override
    public String getServiceCurrentVersion() {
        return setting("service.version");
    }

    /**
     * The stored config that the key transaction's {"filePath","blockID"} pointer names, under
     * "keytxn_config"; an empty object when the key transaction has none.
     */
    @Override
    public JSONObject getTransactionConfiguration(Long keyTxnMonId) {
        JSONObject configuration = new JSONObject();
        Object pointerText = firstValue("get.keytxn.config.details", keyTxnMonId);
        if (pointerText != null) {
            try {
                JSONParser parser = new JSONParser();
                JSONObject pointer = (JSONObject) parser.parse(pointerText.toString());
                configuration.put("keytxn_config", parser.parse(readStoredDateFromFile(pointer.get("filePath").toString(), pointer.get("blockID").toString(), true)));
            } catch (Exception e) {
                throw new IllegalStateException("Reading the config of key transaction " + keyTxnMonId + " failed", e);
            }
        }
        return configuration;
    }

    @Override
    public ResourceLimit getUserResourceLimit() {
        return new ResourceLimit(intSetting("limit.webtxn"), intSetting("limit.bgtxn"), intSetting("limit.component"),
                intSetting("limit.dboperation"), intSetting("limit.exception"), intSetting("limit.appparam"));
    }

    /**
     * One apm_applogs row per record, all in one transaction. The collection time is the record's
     * own time (collectiontime in metric and trace records, ct in span records, last_scanned_time
     * in dependency records), else now.
     */
    private void insertAppLogs(String logType, JSONArray records) throws Exception {
        List<String> inserts = new ArrayList<>();
        for (Object record : records) {
            // Records may be keyed by enum constants; their names are the field names.
            Map<String, Object> fields = new HashMap<>();
            ((Map<?, ?>) record).forEach((key, value) -> fields.put(String.valueOf(key), value));
            Object time = fields.containsKey("collectiontime") ? fields.get("collectiontime") : fields.containsKey("ct") ? fields.get("ct") : fields.get("last_scanned_time");
            long collectionTime = time != null ? StringUtils.getAsLong(time) : System.currentTimeMillis();
            inserts.add(SQLQueryAPI.getSQLString("platform.insert.applog", EscapeUtil.escSplCharsAsSQL(logType), collectionTime,
                    EscapeUtil.escSplCharsAsSQL(JSONValue.toJSONString(record))));
        }
        SQLQueryAPI.executeUpdateSQLsInTxn(inserts, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
    }

    @Override
    public Boolean insertDataToAppLogs(String logType, JSONArray records) {
        try {
            insertAppLogs(logType, records);
            return true;
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while inserting app logs of type " + logType, e);
            return false;
        }
    }

    @Override
    public void insertTxnDataToAppLogs(String logType, JSONArray records) {
        insertDataToAppLogs(logType, records);
    }

    @Override
    public boolean isAllTracesEnabledForUser(long userId) {
        return Boolean.parseBoolean(setting("alltraces.enabled"));
    }

    @Override
    public boolean isAppLogsEnabled() {
        return Boolean.parseBoolean(setting("applogs.enabled"));
    }

    @Override
    public boolean isAutoScaleSupported(Long applicationId, String hostType) {
        return csvSetting("autoscale.host.types").contains(hostType);
    }

    @Override
    public boolean isManuallySuspendedApp(Long applicationId) {
        return csvSetting("suspended.applications").contains(String.valueOf(applicationId));
    }

    @Override
    public boolean isZohoCorpUser() {
        return Boolean.parseBoolean(setting("corp.user"));
    }

    /**
     * The dependency-map service is outside this program; the notification is only logged.
     */
    @Override
    public void notifyADDM(long applicationId) {
        APMInsightLogger.getLogger().log(Level.INFO, "Topology of application {0} changed, dependency map notified", String.valueOf(applicationId));
    }

    /**
     * Blocks live in files under the data folder: data.dir/filePath/blockID.
     */
    @Override
    public String readStoredDateFromFile(String filePath, String blockID, boolean flag) throws Exception {
        return Files.readString(Paths.get(setting("data.dir"), filePath, blockID));
    }

    /**
     * One apm_agentconfig row: the getConfigAsMap values under their column names (dots become
     * underscores) and the agent-specific JSON itself, which AgentConfigInfo reads back as is.
     */
    private void writeConfigRow(long resourceId, String queryName, AgentConfigInfo configInfo) throws Exception {
        Map<String, Object> row = new HashMap<>();
        for (Map.Entry<String, Object> entry : configInfo.getConfigAsMap().entrySet()) {
            row.put(entry.getKey().replace('.', '_'), entry.getValue());
        }
        row.put("resourceid", resourceId);
        row.put("agent_specific_info", EscapeUtil.escSplCharsAsSQL(configInfo.getAgentSpecificConfig().toJSONString()));
        SQLQueryAPI.executeUpdate(queryName, row, defaultAdapter());
        // Once stored, the config is no longer held only by the cache.
        configInfo.setInCache(false);
    }

    @Override
    public void writeConfigData(Long profileId, String queryName, AgentConfigInfo configInfo) throws Exception {
        writeConfigRow(profileId, queryName, configInfo);
    }

    @Override
    public void writeConfigData(ApplicationInfo appInfo, long resourceId, String queryName, AgentConfigInfo configInfo) throws Exception {
        writeConfigRow(resourceId, queryName, configInfo);
    }

    /**
     * The caller picks queryName by whether the application has a config, so it writes the
     * application's row; every instance row is customized, whether it had one or not.
     */
    @Override
    public void writeConfigDataToMultiple(ApplicationInfo appInfo, Long[] instanceIds, String queryName, AgentConfigInfo configInfo, boolean flag) throws Exception {
        writeConfigRow(appInfo.getApplicationId(), queryName, configInfo);
        for (Long instanceId : instanceIds) {
            writeConfigRow(instanceId, "customize.agentconfig", configInfo);
        }
    }

    /**
     * Writes the config into a new block and returns its pointer.
     */
    @Override
    public JSONObject writeKeyTxnConfigData(long profileId, TransactionConfigInfo configInfo) throws Exception {
        String filePath = "keytxnconfig/" + profileId;
        String blockID = UUID.randomUUID().toString();
        Path block = Paths.get(setting("data.dir"), filePath, blockID);
        Files.createDirectories(block.getParent());
        Files.writeString(block, configInfo.getConfigDetails().toJSONString());
        JSONObject pointer = new JSONObject();
        pointer.put("filePath", filePath);
        pointer.put("blockID", blockID);
        return pointer;
    }
}
