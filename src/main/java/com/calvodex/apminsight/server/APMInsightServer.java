/*
 * Wires the application together once, then feeds payload files to the data processors one at a
 * time. start must set things up in order: the query environment before the schema and templates,
 * and the processor pool before any payload, since run waits on it. Each payload is parsed,
 * dispatched by its type and awaited before the next one, so results print in command-line order.
 * A failing payload is counted and does not stop the loop.
 */
package com.calvodex.apminsight.server;

import com.calvodex.apminsight.collector.operation.OperationContext;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.db.Adapter;
import com.calvodex.apminsight.framework.db.QueryEnvironment;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.avm.AVMUtilApi;
import com.calvodex.apminsight.server.config.AgentConfigAPI;
import com.calvodex.apminsight.server.dataprocessor.DataProcessorImpl;
import com.calvodex.apminsight.server.dataprocessor.MetricDataProcessor;
import com.calvodex.apminsight.server.dataprocessor.DataProcessorAPI;
import com.calvodex.apminsight.server.dataprocessor.DependenciesDataProcessor;
import com.calvodex.apminsight.server.dataprocessor.TransactionTraceProcessor;
import com.calvodex.apminsight.server.notify.NotificationManagerAPI;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.calvodex.logs.client.util.DataLakeClientUtilService;
import com.calvodex.logs.server.util.DataLakeLogsUtilService;
import com.calvodex.stubs.AccountPlatformInsightUtil;
import com.calvodex.stubs.DataLakeStub;
import com.calvodex.stubs.NotificationSinkStub;
import com.calvodex.stubs.VulnerabilityServiceStub;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * The start: reads the settings, sets up the databases, the named SQL, the cache, the agent
 * config and the platform, then takes each payload file named after the settings file.
 */
public class APMInsightServer {

    /** The pool installed by start; run waits for it after each payload file. */
    static DataProcessorImpl dataProcessor;

    public static void main(String[] args) {
        // The exit code from run ends the JVM, including any non-daemon threads still running.
        System.exit(run(args));
    }

    /**
     * Returns the exit code: 0 when every payload file was taken, 1 when one was not or the start
     * failed, 2 on a wrong command line.
     */
    public static int run(String[] args) {
        // Without a settings file there is nothing to start, so usage goes to stderr and the code
        // is 2.
        if (args.length == 0) {
            System.err.println("Usage: java -jar apminsight-core.jar <settings file> [payload file ...]");
            return 2;
        }
        try {
            // Any failure while loading the settings or starting ends the run before any payload
            // is read.
            start(loadSettings(args[0]));
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to start", e);
            System.err.println("Unable to start: " + e.getMessage());
            return 1;
        }
        System.out.println("APM Insight core ready");
        // Counts the payload files that failed to read, parse, dispatch or finish.
        int notTaken = 0;
        for (int i = 1; i < args.length; i++) {
            try {
                String taken = takePayload(args[i]);
                // Waiting here keeps files apart: the next payload is read only after this one's
                // work is done, and its line prints after completion.
                dataProcessor.waitForCompletion();
                System.out.println(args[i] + ": " + taken);
            } catch (Exception e) {
                // Only the message is printed, and this file's failure does not stop the later
                // ones.
                System.out.println(args[i] + ": not taken: " + e.getMessage());
                notTaken++;
            }
        }
        // Example: three payload files with one failing give 1.
        return notTaken == 0 ? 0 : 1;
    }

    /**
     * Reads the settings file. A system property of the same name overrides a key of the file.
     */
    public static Properties loadSettings(String settingsFile) throws Exception {
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(settingsFile))) {
            settings.load(reader);
        } catch (NoSuchFileException e) {
            throw new FileNotFoundException("settings file " + settingsFile + " not found");
        }
        for (String key : settings.stringPropertyNames()) {
            // Example: a file with db.user=app, run with -Ddb.user=ops, yields ops. Only keys
            // already in the file are looked up, so a system property on its own adds nothing.
            settings.setProperty(key, System.getProperty(key, settings.getProperty(key)));
        }
        return settings;
    }

    public static void start(Properties settings) throws Exception {
        // One user and password serve both databases.
        String user = settings.getProperty("db.user"), password = settings.getProperty("db.password");
        Adapter defaultAdapter = new Adapter(settings.getProperty("db.default.url"), user, password);
        Adapter rawDataAdapter = new Adapter(settings.getProperty("db.rawdata.url"), user, password);
        // db.type must spell MYSQL or MSSQL exactly, or valueOf throws and start fails.
        SQLQueryAPI.initialize(new QueryEnvironment(QueryEnvironment.DBType.valueOf(settings.getProperty("db.type")), defaultAdapter, rawDataAdapter));
        // The two adapters may name one database; every statement is CREATE TABLE IF NOT EXISTS.
        for (String statement : readResource("sql/schema.sql").split(";\\s*(\\r?\\n|$)")) {
            // The split falls at a semicolon that ends a line, so the text after the last one is
            // blank and skipped here. A semicolon followed by more text on its line stays inside
            // the statement.
            if (!statement.isBlank()) {
                SQLQueryAPI.executeUpdate(statement, defaultAdapter);
                SQLQueryAPI.executeUpdate(statement, rawDataAdapter);
            }
        }
        // Named SQL comes from the list file, whose entries resolve beside it under sql/.
        SQLQueryAPI.loadListedSQLFiles(new String[] { "sql/apminsight.list" });
        APMInsightCacheAPI.initialize(settings.getProperty("redis.host"), Integer.parseInt(settings.getProperty("redis.port")));
        AgentConfigAPI.loadConfigFile(settings.getProperty("agentconfig.file"));
        // Two worker threads unless dataprocessor.threads says otherwise; the value is trimmed
        // because a trailing space would break parseInt.
        dataProcessor = new DataProcessorImpl(Integer.parseInt(settings.getProperty("dataprocessor.threads", "2").trim()));
        // The pool is kept both here, for run to wait on, and in DataProcessorAPI, through which
        // payloads are dispatched.
        DataProcessorAPI.init(dataProcessor);
        InsightUtilApi.init(new AccountPlatformInsightUtil(settings));
        NotificationManagerAPI.init(new NotificationSinkStub());
        DataLakeStub dataLake = new DataLakeStub(settings);
        DataLakeLogsUtilService.init(dataLake);
        DataLakeClientUtilService.init(dataLake);
        AVMUtilApi.init(new VulnerabilityServiceStub());
    }

    /**
     * Reads one payload file {"type", "application_id", "instance_id", "time", "data"} and hands
     * its data to the processor of its type.
     */
    static String takePayload(String payloadFile) throws Exception {
        String text;
        try {
            text = Files.readString(Paths.get(payloadFile));
        } catch (Exception e) {
            // Read errors are rewrapped so that the printed message names the cause.
            throw new Exception("unable to read the payload file (" + e + ")");
        }
        // A payload whose top level is not a JSON object fails this cast and is counted as not
        // taken.
        JSONObject payload = (JSONObject) new JSONParser().parse(text);
        long applicationId = StringUtils.getAsLong(payload.get("application_id"));
        long instanceId = StringUtils.getAsLong(payload.get("instance_id"));
        OperationContext context = new OperationContext(StringUtils.getAsLong(payload.get("time"), System.currentTimeMillis()));
        JSONArray data = (JSONArray) payload.get("data");
        // A missing type becomes the text null and ends in the default branch.
        String type = String.valueOf(payload.get("type"));
        // Gives "no metrics handed over" when data is absent; the processor still receives data as
        // null.
        String count = data == null ? "no" : String.valueOf(data.size());
        switch (type) {
            case "metric":
                DataProcessorAPI.processData(new MetricDataProcessor(applicationId, instanceId, data, context));
                return count + " metrics handed over";
            case "trace":
                DataProcessorAPI.processTrace(new TransactionTraceProcessor(applicationId, instanceId, data, context));
                return count + " traces handed over";
            case "dependencies":
                DataProcessorAPI.processDependenciesData(new DependenciesDataProcessor(applicationId, instanceId, data, context));
                return count + " dependencies handed over";
            // Any other type fails this file only.
            default:
                throw new Exception("payload type " + type + " is not taken yet");
        }
    }

    private static String readResource(String name) throws Exception {
        // Class-path lookup, so the name is taken from the root with no leading slash.
        try (InputStream in = APMInsightServer.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new FileNotFoundException(name + " not found on the class path");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
