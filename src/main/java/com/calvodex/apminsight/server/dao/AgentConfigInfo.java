/*
 * Holds the settings sent to a monitoring agent of one instance type. It is built from a
 * positional array (index 12 may be a JDBC Clob), from a key/value map, or from per-type defaults.
 * The generic options (apdex, trace and SQL options, sampling, alerts, cleanup threshold,
 * scheduler frequency) are plain fields, while type-dependent options sit in an AgentSpecificInfo
 * parsed from JSON, which may be pulled from a stored file. Three getters turn the fields back
 * into maps: native types for the agent, 1L/0L for booleans, and all strings for a cache, which
 * the Map constructor reads back.
 */
package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.io.Serializable;
import java.sql.Clob;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class AgentConfigInfo extends JSONConverter implements Serializable {

    /**
     * This is boxed, so it stays null when a constructor's size check fails. getLastModifiedTime
     * and getConfigAsMapForCache both unbox it and need it set.
     */
    private Long lastModifiedTime;
    private float apdexThreshold;
    private boolean sqlCaptureEnabled;
    private boolean traceEnabled;
    private float traceThreshold;
    private boolean traceSQLParameterize;
    private float traceSQL_ST_Threshold; //ST_Threshold - stack trace threshold
    /**
     * Written and read under the key transaction.tracking.request.interval.
     */
    private int samplingFactor;
    private boolean autoupgradeEnabled = false;
    private boolean showInstancePortNumber = true;
    private boolean downAlertEnabled = false;
    private AgentSpecificInfo agentSpecificInfo = null;
    /**
     * Read from the inCache key by the Map constructor and written only into the cache map, so it
     * never affects the agent map or checkEquality.
     */
    private boolean inCache = false;
    //variable to store `suppress.instance.alerts`
    private boolean suppressInsAlerts = false;

    //Days after which a non-reporting cloud instance is cleaned up
    private int cloudInstanceCleanupThreshold;

    /**
     * A zero or negative value falls back to
     * APMInsightConstants.DC_TASK_SCHEDULE_DEFAULT_FREQUENCY in the Map constructor and in the
     * cache map, but not in the array constructor.
     */
    private int dcTaskScheduleFrequency;

    /**
     * Takes exactly 15 positional values; any other length leaves every field at its default.
     * Indexes 0 to 10 follow the field declarations from lastModifiedTime to downAlertEnabled, 11
     * is suppressInsAlerts, 12 is agent-specific JSON, and 13 and 14 are the cleanup threshold and
     * scheduler frequency. Numeric slots must be Number instances. A boolean slot may be a Boolean
     * or anything StringUtils.getAsInteger reads, where any non-zero value means true, so 2 gives
     * true here.
     */
    public AgentConfigInfo(Object[] configValues){
        if(configValues != null && configValues.length == 15){
            lastModifiedTime = ((Number) configValues[0]).longValue();
            apdexThreshold = ((Number) configValues[1]).floatValue();
            sqlCaptureEnabled = configValues[2] instanceof Boolean ? (boolean) configValues[2] : StringUtils.getAsInteger(configValues[2])!=0;
            traceEnabled = configValues[3] instanceof Boolean ? (boolean) configValues[3] : StringUtils.getAsInteger(configValues[3])!=0;
            traceThreshold = ((Number) configValues[4]).floatValue();
            traceSQLParameterize = configValues[5] instanceof Boolean ? (boolean) configValues[5] : StringUtils.getAsInteger(configValues[5])!=0;
            traceSQL_ST_Threshold = ((Number) configValues[6]).floatValue();
            samplingFactor = ((Number) configValues[7]).intValue();
            autoupgradeEnabled = configValues[8] instanceof Boolean ? (boolean) configValues[8] : StringUtils.getAsInteger(configValues[8])!=0;
            showInstancePortNumber = configValues[9] instanceof Boolean ? (boolean) configValues[9] : StringUtils.getAsInteger(configValues[9])!=0;
            downAlertEnabled = configValues[10] instanceof Boolean ? (boolean) configValues[10]: StringUtils.getAsInteger(configValues[10])!=0;
            suppressInsAlerts = configValues[11] instanceof Boolean ? (boolean) configValues[11] : StringUtils.getAsInteger(configValues[11])!=0;
            // No default is applied here, so a zero stays zero, and getConfigAsMapForCache later
            // writes it as 7.
            cloudInstanceCleanupThreshold = StringUtils.getAsInteger(configValues[13]);
            dcTaskScheduleFrequency = StringUtils.getAsInteger(configValues[14]);
            // Index 12 is read last, so a failure while parsing it only leaves agentSpecificInfo
            // null after all other fields are already set.
            if (configValues[12] != null) {
                try {
                    String agentSpecificDetails = "";
                    Object agentSpecificInfoObject = configValues[12];
                    if (agentSpecificInfoObject instanceof Clob) {
                        // Clob positions start at 1, so this reads the whole text.
                        agentSpecificDetails = ((Clob) agentSpecificInfoObject).getSubString(1,
                                new Long(((Clob) agentSpecificInfoObject).length()).intValue());
                    } else {
                        agentSpecificDetails = (String) agentSpecificInfoObject;
                    }
                    JSONParser parser = new JSONParser();
                    JSONObject json = (JSONObject) parser.parse(agentSpecificDetails);
                    // The parsed JSON may only point at a stored file, and
                    // getAgentSpecificInfoFromFile swaps in that file's content when it does.
                    this.agentSpecificInfo = new AgentSpecificInfo(getAgentSpecificInfoFromFile(json));
                }catch(Exception ex){
                    // Any failure here, including a slot that is neither Clob nor String or JSON
                    // that is not an object, is printed and not rethrown.
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads named keys and needs at least 10 entries; otherwise all fields stay at their defaults.
     * Unlike the array form, a non-Boolean flag is true only when it reads as exactly 1, so 2
     * gives false. The cleanup threshold and scheduler frequency fall back to 7 and the default
     * frequency when not positive. This is the reader for the string map that
     * getConfigAsMapForCache produces.
     */
    public AgentConfigInfo(Map configValues){
        if(configValues != null && configValues.size() >= 10){
            lastModifiedTime = StringUtils.getAsLong(configValues.get("last.modified.time"));
            apdexThreshold = StringUtils.getAsFloat(configValues.get("apdex.threshold"));
            sqlCaptureEnabled = configValues.get("sql.capture.enabled") instanceof Boolean ? (boolean) configValues.get("sql.capture.enabled") : StringUtils.getAsLong(configValues.get("sql.capture.enabled")) == 1;
            traceEnabled = configValues.get("transaction.trace.enabled") instanceof Boolean ? (boolean) configValues.get("transaction.trace.enabled") : StringUtils.getAsLong(configValues.get("transaction.trace.enabled")) == 1;
            traceThreshold = StringUtils.getAsFloat(configValues.get("transaction.trace.threshold"));
            traceSQLParameterize = configValues.get("transaction.trace.sql.parametrize") instanceof Boolean ? (boolean) configValues.get("transaction.trace.sql.parametrize") : StringUtils.getAsLong(configValues.get("transaction.trace.sql.parametrize")) == 1;
            traceSQL_ST_Threshold = StringUtils.getAsFloat(configValues.get("transaction.trace.sql.stacktrace.threshold"));
            samplingFactor = StringUtils.getAsInteger(configValues.get("transaction.tracking.request.interval"));
            autoupgradeEnabled = configValues.get("autoupgrade.enabled") instanceof Boolean ? (boolean) configValues.get("autoupgrade.enabled") : StringUtils.getAsLong(configValues.get("autoupgrade.enabled"))==1;
            showInstancePortNumber = configValues.get("show.instance.port.number") instanceof Boolean ? (boolean) configValues.get("show.instance.port.number") : StringUtils.getAsLong(configValues.get("show.instance.port.number")) == 1;
            downAlertEnabled = configValues.get("down.alert.enabled") instanceof Boolean ? (boolean) configValues.get("down.alert.enabled") : StringUtils.getAsLong(configValues.get("down.alert.enabled")) == 1;
            suppressInsAlerts = configValues.get("suppress.instance.alerts") instanceof Boolean ? (boolean) configValues.get("suppress.instance.alerts"): StringUtils.getAsLong(configValues.get("suppress.instance.alerts"))==1;
            cloudInstanceCleanupThreshold = StringUtils.getAsInteger(configValues.get("cloud.instance.cleanup.threshold")) > 0 ? StringUtils.getAsInteger(configValues.get("cloud.instance.cleanup.threshold")) : 7;
            dcTaskScheduleFrequency = StringUtils.getAsInteger(configValues.get("dc.task.schedule.frequency")) > 0 ? StringUtils.getAsInteger(configValues.get("dc.task.schedule.frequency")) : APMInsightConstants.DC_TASK_SCHEDULE_DEFAULT_FREQUENCY;

            if(configValues.get("agent_specific_info") != null) {
                try {
                    JSONParser parser = new JSONParser();
                    // The value is cast to String, so it must be JSON text rather than a parsed
                    // object. Unlike the array constructor, no file lookup is done.
                    JSONObject json = (JSONObject) parser.parse(((String) configValues.get("agent_specific_info")));
                    this.agentSpecificInfo = new AgentSpecificInfo(json);
                }catch (ParseException e){
                    // Only parse errors are caught here; a value of the wrong type throws out of
                    // the constructor.
                    e.printStackTrace();
                }
            }
            if(configValues.containsKey("inCache")) {
                // Boolean.valueOf gives true only for the text true, ignoring case, and the value
                // must be a String.
                this.inCache = Boolean.valueOf((String)configValues.get("inCache"));
            }
        }
    }

    /**
     * Builds the defaults for a new instance of the given type. The sampling factor is 5 for .NET,
     * 3 for PHP and 1 otherwise.
     */
    public AgentConfigInfo(InstanceType itype){
        this.lastModifiedTime = System.currentTimeMillis();
        this.apdexThreshold = 0.5f;
        this.sqlCaptureEnabled = true;
        this.traceEnabled = true;
        this.traceThreshold = 2f;
        this.traceSQLParameterize = true;
        this.traceSQL_ST_Threshold = 3f;
        this.samplingFactor = itype.isDotnet() ? 5 : itype.isPhp() ? 3 : 1;
        this.autoupgradeEnabled = false;
        this.showInstancePortNumber = true;
        this.downAlertEnabled = false;
        this.suppressInsAlerts = false;
        this.agentSpecificInfo = new AgentSpecificInfo(itype);
        // Clean up instances if they did not report after a week
        this.cloudInstanceCleanupThreshold = 7;
        this.dcTaskScheduleFrequency = APMInsightConstants.DC_TASK_SCHEDULE_DEFAULT_FREQUENCY;
        // The tolerance is stored as four times the apdex threshold, so 0.5 × 4 = 2.0 with these
        // defaults. It must run after agentSpecificInfo is created above.
        this.agentSpecificInfo.updateConfigValue(itype, "apdex.tolerance.threshold", this.apdexThreshold * 4);
    }

    /**
     * Boolean flags stay Boolean, and agent-specific data and inCache are left out. checkEquality
     * compares these maps, so a different last.modified.time alone makes two configs unequal.
     */
    public Map<String, Object> getConfigAsMapForAgent(){
        Map<String, Object> agentConfigMap = new HashMap<>();
        agentConfigMap.put("last.modified.time", this.lastModifiedTime);
        agentConfigMap.put("apdex.threshold", this.apdexThreshold);
        agentConfigMap.put("sql.capture.enabled", this.sqlCaptureEnabled);
        agentConfigMap.put("transaction.trace.enabled", this.traceEnabled);
        agentConfigMap.put("transaction.trace.threshold", this.traceThreshold);
        agentConfigMap.put("transaction.trace.sql.parametrize", this.traceSQLParameterize);
        agentConfigMap.put("transaction.trace.sql.stacktrace.threshold", this.traceSQL_ST_Threshold);
        agentConfigMap.put("transaction.tracking.request.interval", this.samplingFactor);
        agentConfigMap.put("autoupgrade.enabled", this.autoupgradeEnabled);
        agentConfigMap.put("show.instance.port.number", this.showInstancePortNumber);
        agentConfigMap.put("down.alert.enabled", this.downAlertEnabled);
        agentConfigMap.put("suppress.instance.alerts", this.suppressInsAlerts);
        agentConfigMap.put("cloud.instance.cleanup.threshold", this.cloudInstanceCleanupThreshold);
        agentConfigMap.put("dc.task.schedule.frequency", this.dcTaskScheduleFrequency);
        return agentConfigMap;
    }

    /**
     * Uses the same keys as the agent map but writes flags as 1L or 0L, the form the Map
     * constructor tests with getAsLong(...) == 1.
     */
    public Map<String, Object> getConfigAsMap(){
        Map<String, Object> agentConfigMap = new HashMap<>();
        agentConfigMap.put("last.modified.time", this.lastModifiedTime);
        agentConfigMap.put("apdex.threshold", this.apdexThreshold);
        agentConfigMap.put("sql.capture.enabled", this.sqlCaptureEnabled ? 1L : 0L);
        agentConfigMap.put("transaction.trace.enabled", this.traceEnabled ? 1L : 0L);
        agentConfigMap.put("transaction.trace.threshold", this.traceThreshold);
        agentConfigMap.put("transaction.trace.sql.parametrize", this.traceSQLParameterize ? 1L : 0L);
        agentConfigMap.put("transaction.trace.sql.stacktrace.threshold", this.traceSQL_ST_Threshold);
        agentConfigMap.put("transaction.tracking.request.interval", this.samplingFactor);
        agentConfigMap.put("autoupgrade.enabled", this.autoupgradeEnabled ? 1L : 0L);
        agentConfigMap.put("show.instance.port.number", this.showInstancePortNumber ? 1L : 0L);
        agentConfigMap.put("down.alert.enabled", this.downAlertEnabled ? 1L : 0L);
        agentConfigMap.put("suppress.instance.alerts", this.suppressInsAlerts ? 1L : 0L);
        agentConfigMap.put("cloud.instance.cleanup.threshold", this.cloudInstanceCleanupThreshold);
        agentConfigMap.put("dc.task.schedule.frequency", this.dcTaskScheduleFrequency);
        return agentConfigMap;
    }

    /**
     * Every value is a String so the map can be stored as text. It adds agent_specific_info as
     * JSON text and inCache, both of which the Map constructor reads back.
     */
    public Map<String, String> getConfigAsMapForCache() {
        Map<String, String> agentConfigMap = new HashMap<>();
        agentConfigMap.put("last.modified.time", this.lastModifiedTime.toString());
        agentConfigMap.put("apdex.threshold", String.valueOf(this.apdexThreshold));
        agentConfigMap.put("sql.capture.enabled", String.valueOf(this.sqlCaptureEnabled ? 1L : 0L));
        agentConfigMap.put("transaction.trace.enabled", String.valueOf(this.traceEnabled ? 1L : 0L));
        agentConfigMap.put("transaction.trace.threshold", String.valueOf(this.traceThreshold));
        agentConfigMap.put("transaction.trace.sql.parametrize", String.valueOf(this.traceSQLParameterize ? 1L : 0L));
        agentConfigMap.put("transaction.trace.sql.stacktrace.threshold", String.valueOf(this.traceSQL_ST_Threshold));
        agentConfigMap.put("transaction.tracking.request.interval", String.valueOf(this.samplingFactor));
        agentConfigMap.put("autoupgrade.enabled", String.valueOf(this.autoupgradeEnabled ? 1L : 0L));
        agentConfigMap.put("show.instance.port.number", String.valueOf(this.showInstancePortNumber ? 1L : 0L));
        agentConfigMap.put("down.alert.enabled", String.valueOf(this.downAlertEnabled ? 1L : 0L));
        agentConfigMap.put("agent_specific_info", this.getAgentSpecificConfig().toJSONString());
        agentConfigMap.put("inCache", String.valueOf(this.inCache));
        agentConfigMap.put("suppress.instance.alerts", String.valueOf(this.suppressInsAlerts ? 1L : 0L));
        // A zero threshold or frequency is written as its default, so a cache round trip turns 0
        // into 7 or into the default frequency.
        agentConfigMap.put("cloud.instance.cleanup.threshold", String.valueOf(this.cloudInstanceCleanupThreshold != 0 ? this.cloudInstanceCleanupThreshold : 7));
        agentConfigMap.put("dc.task.schedule.frequency", String.valueOf(this.dcTaskScheduleFrequency != 0 ? this.dcTaskScheduleFrequency : APMInsightConstants.DC_TASK_SCHEDULE_DEFAULT_FREQUENCY));
        return agentConfigMap;
    }

    /**
     * Compares the agent maps, and compares agent-specific info only when this object has some. If
     * this side has none, the other side's agent-specific info is ignored. config must be
     * non-null.
     */
    public boolean checkEquality(AgentConfigInfo config){
        if(this.agentSpecificInfo == null){
            return this.getConfigAsMapForAgent().equals(config.getConfigAsMapForAgent());
        }
        return this.getConfigAsMapForAgent().equals(config.getConfigAsMapForAgent()) && this.agentSpecificInfo.equals(config.getAgentSpecificInfo());
    }

    /**
     * When the JSON carries filePath and blockID, both are removed from it and the stored block is
     * read from that file, and the block's agent_specific_info object is returned. If the block
     * lacks that key, or reading or parsing fails, the passed JSON is returned, now without those
     * two keys.
     */
    private JSONObject getAgentSpecificInfoFromFile(JSONObject json){
        if(json != null && json.containsKey("filePath") && json.containsKey("blockID")){
            try {
                String filePath = (String)json.remove("filePath");
                String blockID = (String)json.remove("blockID");
                String storedData = InsightUtilApi.readStoredDateFromFile(filePath, blockID, true);

                JSONParser parser = new JSONParser();
                JSONObject json1 = (JSONObject) parser.parse(storedData);
                if(!json1.containsKey("agent_specific_info")){
                    return json;
                }
                return (JSONObject) json1.get("agent_specific_info");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    public boolean addNewConfig(InstanceType iType) {
        if(agentSpecificInfo != null) {
            boolean isModified = this.agentSpecificInfo.removeUnsupportedConfig(iType);
            // The check is taken before addNewConfig runs, so a tolerance that was absent on entry
            // is set to four times apdexThreshold whatever addNewConfig added.
            boolean apdexToleranceThreshMissing = this.agentSpecificInfo.getConfigValue("apdex.tolerance.threshold") == null;
            boolean addedNewConfig = (this.agentSpecificInfo.addNewConfig(iType));
            if(apdexToleranceThreshMissing) {
                this.agentSpecificInfo.updateConfigValue(iType, "apdex.tolerance.threshold", this.apdexThreshold * 4);
            }
            return addedNewConfig || isModified;
        }
        // With no agent-specific info yet, a fresh one for the type is created and reported as a
        // change.
        this.agentSpecificInfo = new AgentSpecificInfo(iType);
        return true;
    }

    public void addHiddenConfig(InstanceType iType, JSONObject details) {
        // Does nothing until agentSpecificInfo exists.
        if(agentSpecificInfo != null) {
           agentSpecificInfo.addHiddenConfig(iType,details);
        }
    }


    //Getters and Setters
    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public float getApdexThreshold() {
        return apdexThreshold;
    }

    public boolean isSqlCaptureEnabled() {
        return sqlCaptureEnabled;
    }

    public boolean isTraceEnabled() {
        return traceEnabled;
    }

    public float getTraceThreshold() {
        return traceThreshold;
    }

    public boolean isTraceSQLParameterize() {
        return traceSQLParameterize;
    }

    public float getTraceSQL_ST_Threshold() {
        return traceSQL_ST_Threshold;
    }

    public int getSamplingFactor() {
        return samplingFactor;
    }

    public boolean isAutoupgradeEnabled() {
        return autoupgradeEnabled;
    }

    public boolean isShowInstancePortNumber() {
        return showInstancePortNumber;
    }

    public boolean isDownAlertEnabled() {
        return downAlertEnabled;
    }

    public AgentSpecificInfo getAgentSpecificInfo(){
        return this.agentSpecificInfo;
    }

    public JSONObject getAgentSpecificConfig(){
        // Never returns null: an empty JSONObject is returned when there is no info or no details,
        // which getConfigAsMapForCache relies on when it calls toJSONString.
        if(this.agentSpecificInfo != null){
            return this.agentSpecificInfo.getConfigDetails() != null ? this.agentSpecificInfo.getConfigDetails(): new JSONObject();
        }
        return new JSONObject();
    }

    public boolean isInCache() {
        return inCache;
    }

    public void setInCache(boolean inCache) {
        this.inCache = inCache;
    }

    public boolean isInstanceAlertsSuppressed() {
        return this.suppressInsAlerts;
    }

    public int getCloudInstanceCleanupThreshold(){
        return cloudInstanceCleanupThreshold;
    }

    public void setCloudInstanceCleanupThreshold(int cloudInstanceCleanupThreshold){
        // There is no check here; 0 is only replaced by 7 when the cache map is built.
        this.cloudInstanceCleanupThreshold = cloudInstanceCleanupThreshold;
    }

    public int getDcTaskScheduleFrequency() {
        return dcTaskScheduleFrequency;
    }

    public void setDcTaskScheduleFrequency(int dcTaskScheduleFrequency) {
        this.dcTaskScheduleFrequency = dcTaskScheduleFrequency;
    }

}
