/*
 * Keeps named SQL statements in one static map shared by all callers, and fills them on request.
 * Loading reads class-path files line by line and splits them at name lines. getListedFiles turns
 * list files into the SQL file paths that scanAndLoadSQLFiles then reads. Filling turns any
 * supported context into a map from placeholder text to value, then substitutes each placeholder
 * and fails on any it cannot fill.
 */
package com.calvodex.apminsight.framework.db;

import com.calvodex.apminsight.common.logging.APMInsightLogger;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The named SQL store. A SQL file holds statements, each starting with a line
 * "-- name: exact.name" and running until the next such line (text before the first name line
 * is ignored). A list file names one SQL file per line, relative to the list file's directory;
 * blank lines and lines starting with # are skipped. A path names a class-path resource.
 * Placeholders ~0~, ~1~ ... take positional values and ~column~ takes map values; each value is
 * put in verbatim as String.valueOf(value), so quotes around text values stand in the template.
 */
public class TemplateAPI {

    /**
     * Shared by every thread; when a name is loaded twice, the text loaded last is kept.
     */
    private static final Map<String, String> TEMPLATES = new ConcurrentHashMap<>();
    /**
     * Matched against the trimmed line, so "--name:a.b" and "  -- name: a.b  " both start a
     * statement named a.b; a name with a space inside does not match and stays in the text.
     */
    private static final Pattern NAME_LINE = Pattern.compile("^--\\s*name:\\s*(\\S+)\\s*$");
    /**
     * Placeholder names are word characters only, so ~0~ and ~app_id~ match while ~a-b~ stays as
     * written.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("~(\\w+)~");

    private TemplateAPI() {
    }

    public static void scanAndLoadSQLFiles(String[] sqlFiles) throws Exception {
        for (String sqlFile : sqlFiles) {
            String name = null;
            StringBuilder text = new StringBuilder();
            for (String line : readLines(sqlFile)) {
                Matcher m = NAME_LINE.matcher(line.trim());
                if (m.matches()) {
                    // Saves the statement gathered so far before the new name starts; at the first
                    // name line name is still null, so the text before it is dropped.
                    store(name, text);
                    name = m.group(1);
                    text.setLength(0);
                } else {
                    text.append(line).append('\n');
                }
            }
            // The last statement has no name line after it, so it is saved here.
            store(name, text);
            APMInsightLogger.getLogger().log(Level.FINE, "Loaded SQL file {0}", sqlFile);
        }
    }

    private static void store(String name, StringBuilder text) {
        if (name != null) {
            // Trimmed, so blank lines around a statement vanish.
            TEMPLATES.put(name, text.toString().trim());
        }
    }

    public static String[] getListedFiles(String[] listFiles) throws Exception {
        List<String> files = new ArrayList<>();
        for (String listFile : listFiles) {
            for (String line : readLines(listFile)) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    // Each entry resolves against the list file's directory: in
                    // sql/apminsight.list the line metric.sql becomes sql/metric.sql, and ../x.sql
                    // normalizes to x.sql.
                    files.add(Paths.get(listFile).resolveSibling(line).normalize().toString());
                }
            }
        }
        return files.toArray(new String[0]);
    }

    private static List<String> readLines(String resource) throws Exception {
        // The class loader takes paths from the class-path root, with no leading slash.
        try (InputStream in = TemplateAPI.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new FileNotFoundException("SQL file not found : " + resource);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().toList();
        }
    }

    /**
     * Fills the named template from handlerContext: null leaves it unfilled, a Map fills ~column~
     * placeholders, an Object[][] of {name, value} pairs fills them like a Map, an Object[] fills
     * ~0~, ~1~ ... and any other value fills ~0~.
     */
    public static String getFilledString(String name, VariableHandler vh, Object handlerContext) throws Exception {
        String template = TEMPLATES.get(name);
        if (template == null) {
            throw new Exception("No SQL template found for the name : " + name);
        }
        if (handlerContext == null) {
            return template;
        }
        if (handlerContext instanceof Object[][]) {
            Map<Object, Object> pairs = new LinkedHashMap<>();
            // Each pair needs at least two entries; a later pair with the same name replaces an
            // earlier one.
            for (Object[] pair : (Object[][]) handlerContext) {
                pairs.put(pair[0], pair[1]);
            }
            handlerContext = pairs;
        }
        // Map keys must be the placeholder text as Strings, because fill looks them up by the
        // matched text; an Integer key 0 does not fill ~0~.
        if (handlerContext instanceof Map) {
            return fill(name, template, (Map) handlerContext);
        }
        // Example: the context {5, "x"} becomes {"0"=5, "1"="x"}, and a bare 42 becomes {"0"=42}.
        Object[] values = handlerContext instanceof Object[] ? (Object[]) handlerContext : new Object[]{handlerContext};
        Map<String, Object> positional = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i++) {
            positional.put(String.valueOf(i), values[i]);
        }
        return fill(name, template, positional);
    }

    public static String getFilledStringFromTemplateSql(String templateSql, VariableHandler vh, Map values) throws Exception {
        // The SQL text itself is passed as the name that fill shows in its error message.
        return fill(templateSql, templateSql, values);
    }

    private static String fill(String name, String template, Map values) throws Exception {
        Matcher m = PLACEHOLDER.matcher(template);
        StringBuilder filled = new StringBuilder();
        while (m.find()) {
            // This uses containsKey rather than get, so a key mapped to null is filled with the
            // text null, while a missing key fails the whole fill.
            if (!values.containsKey(m.group(1))) {
                throw new Exception("No value for ~" + m.group(1) + "~ in the SQL template : " + name);
            }
            // quoteReplacement keeps $ and \ in a value literal, so they are not read as group
            // references.
            m.appendReplacement(filled, Matcher.quoteReplacement(String.valueOf(values.get(m.group(1)))));
        }
        m.appendTail(filled);
        return filled.toString();
    }
}
