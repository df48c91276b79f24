/*
 * Captures the metrics of one transaction trace, such as response, CPU and SQL time, error flag
 * and reason, counts, HTTP status and byte sizes, from one of two input shapes. The array
 * constructor reads fixed positions and passes them to setTraceAttributes and setTraceValues. The
 * map constructor reads named keys and picks one of two key sets according to the applogs_data
 * flag. Applog values go through getIntegerValueFromApplogsData, while the other path uses
 * StringUtils conversions, and optional metrics that are not read stay null.
 */
package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.APMInsightConstants.APM_APPLOG_KEYS;

import java.io.Serializable;
import java.util.Map;

public class TxnTraceInfo extends JSONConverter implements Serializable
{
    private Long collectionTime;
    private String traceInfo;
    private Long instanceId;
    private Integer isError;
    private Integer reason;
    private Integer responseTime;
    private Integer cpuTime;
    private Integer externalCount;
    private Integer exceptionCount;
    private Integer sqlTime;
    private Integer responseCode;
    private Long responseBytes;
    private Long requestBytes;
    private Long memoryAllocated;
    private Integer dbQueryCount;
    private Integer methodCount;
    private Integer dtCount;
    private String exactTransactionName;
    private String traceId;

    public TxnTraceInfo(Object[] trace){
        // Arguments follow the setters' order, not the array order: trace[0] is the collection
        // time, trace[3] the trace info, trace[1] the instance id, and trace[4] to trace[6] the
        // response time, error flag and reason. trace[7] to trace[16] fill CPU time, external and
        // exception counts, SQL time, status code, response bytes, memory, request bytes, and
        // method and distributed-trace counts, so the array needs at least 17 elements.
        this.setTraceAttributes(trace[0],trace[3],trace[1],trace[4],trace[5],trace[6]);
        this.setTraceValues(trace[7],trace[8],trace[9],trace[10],trace[11],trace[12],trace[13],trace[14],trace[15],trace[16]);

        // The exact transaction name is taken only from an 18-element array whose last entry is
        // null or a String; any other length or type leaves it null.
        if(trace.length == 18 && (trace[17] == null || (trace[17] instanceof String)) ){
            this.setExactTransactionName((String) trace[17]);
        }
    }

    public TxnTraceInfo(Map trace){
        // The flag is read only when the key is present and is otherwise false; a present value
        // must be a Boolean for the cast to succeed.
        Boolean isAppLogsData = trace.containsKey("applogs_data") ? (Boolean) trace.get("applogs_data") : false;
        this.collectionTime = StringUtils.getAsLong(trace.get("collectiontime"));
        // Builds "instanceid_transactionid_collectiontime", e.g. values 12, 34 and 1700 give
        // "12_34_1700". An absent key appears as the text "null" in its place.
        this.traceInfo = String.valueOf(trace.get("instanceid")+"_"+trace.get("transactionid")+"_"+trace.get("collectiontime"));
        this.instanceId = StringUtils.getAsLong(trace.get("instanceid"));
        // SQL time and query count use the applog conversion on both paths, so they become -1 when
        // absent or "-".
        this.sqlTime = this.getIntegerValueFromApplogsData(trace.get("sqltime"));
        this.dbQueryCount = this.getIntegerValueFromApplogsData(trace.get("db_query_count"));

        if(trace.containsKey(APM_APPLOG_KEYS.traceid.name()))
        {
            this.traceId = String.valueOf(trace.get(APM_APPLOG_KEYS.traceid.name()));
        }

        if(isAppLogsData){
            // On the applog path, keys come from the APM_APPLOG_KEYS names and absent counts fall
            // back to -1. Method and distributed-trace counts are not read here, so they stay
            // null.
            this.responseTime = this.getIntegerValueFromApplogsData(trace.get(APM_APPLOG_KEYS.responsetime.name()));
            this.isError = this.getIntegerValueFromApplogsData(trace.get(APM_APPLOG_KEYS.iserrortrace.name()));
            this.reason = this.getIntegerValueFromApplogsData(trace.get(APM_APPLOG_KEYS.tracereason.name()));
            this.cpuTime = this.getIntegerValueFromApplogsData(trace.get(APM_APPLOG_KEYS.cputime.name()));
            this.externalCount = this.getIntegerValueFromApplogsData(trace.get(APM_APPLOG_KEYS.externalcomponentcount.name()));
            this.exceptionCount = this.getIntegerValueFromApplogsData(trace.get(APM_APPLOG_KEYS.exceptioncount.name()));
            // Status code and the byte and memory sizes are set only when their key exists;
            // otherwise they stay null.
            if(trace.containsKey(APM_APPLOG_KEYS.httpstatuscode.name())){
                this.responseCode = StringUtils.getAsInteger(trace.get(APM_APPLOG_KEYS.httpstatuscode.name()));
            }
            if(trace.containsKey(APM_APPLOG_KEYS.bytesout.name())){
                this.responseBytes = StringUtils.getAsLong(trace.get(APM_APPLOG_KEYS.bytesout.name()));
            }
            if(trace.containsKey(APM_APPLOG_KEYS.bytesin.name())){
                this.requestBytes = StringUtils.getAsLong(trace.get(APM_APPLOG_KEYS.bytesin.name()));
            }
            if(trace.containsKey(APM_APPLOG_KEYS.memoryallocated.name())){
                this.memoryAllocated = StringUtils.getAsLong(trace.get(APM_APPLOG_KEYS.memoryallocated.name()));
            }
        }else{
            // The non-applog path reads short keys, such as rt for response time, et for the error
            // flag and tr for the reason, each converted by StringUtils.getAsInteger.
            this.responseTime = StringUtils.getAsInteger(trace.get("rt"));
            this.isError = StringUtils.getAsInteger(trace.get("et"));
            this.reason = StringUtils.getAsInteger(trace.get("tr"));
            this.cpuTime = StringUtils.getAsInteger(trace.get("cpu"));
            this.externalCount = StringUtils.getAsInteger(trace.get("extcount"));
            this.exceptionCount = StringUtils.getAsInteger(trace.get("exccount"));
            this.methodCount = StringUtils.getAsInteger(trace.get("methodcount"));
            this.dtCount = StringUtils.getAsInteger(trace.get("distributedtracecount"));
            if(trace.containsKey("hcode")){
                this.responseCode = StringUtils.getAsInteger(trace.get("hcode"));
            }
            if(trace.containsKey("bytesout")){
                this.responseBytes = StringUtils.getAsLong(trace.get("bytesout"));
            }
            if(trace.containsKey("bytesin")){
                this.requestBytes = StringUtils.getAsLong(trace.get("bytesin"));
            }
            if(trace.containsKey("memalloc")){
                this.memoryAllocated = StringUtils.getAsLong(trace.get("memalloc"));
            }
        }
    }

    public Integer getDbQueryCount() {
        return dbQueryCount;
    }

    public void setDbQueryCount(Integer dbQueryCount) {
        this.dbQueryCount = dbQueryCount;
    }

    public void setTraceAttributes(Object ct, Object traceInfo, Object instId, Object resTime, Object iserror, Object reason)
    {
        this.collectionTime = StringUtils.getAsLong(ct);
        // traceInfo must be non-null, because toString is called on it directly.
        this.traceInfo=traceInfo.toString();
        this.instanceId = StringUtils.getAsLong(instId);
        this.responseTime = StringUtils.getAsInteger(resTime);
        this.isError = StringUtils.getAsInteger(iserror);
        this.reason = StringUtils.getAsInteger(reason);

    }

    public void setTraceValues(Object cpu,Object extcount, Object exccount,Object sqltime, Object hCode,Object hbytes, Object memalloc, Object hbytesin, Object methodcount, Object dtcount)
    {
        this.cpuTime = StringUtils.getAsInteger(cpu);
        this.externalCount = StringUtils.getAsInteger(extcount);
        this.exceptionCount = StringUtils.getAsInteger(exccount);
        this.sqlTime = StringUtils.getAsInteger(sqltime);
        this.responseCode = StringUtils.getAsInteger(hCode);
        this.responseBytes = StringUtils.getAsLong(hbytes);
        this.memoryAllocated = StringUtils.getAsLong(memalloc);
        this.requestBytes = StringUtils.getAsLong(hbytesin);
        this.methodCount = StringUtils.getAsInteger(methodcount);
        this.dtCount = StringUtils.getAsInteger(dtcount);
    }

    public Long getCollectionTime() {
        return collectionTime;
    }

    public void setCollectionTime(Long collectionTime) {
        this.collectionTime = collectionTime;
    }

    public String getTraceInfo() {
        return traceInfo;
    }

    public void setTraceInfo(String traceInfo) {
        this.traceInfo = traceInfo;
    }

    public Long getInsId() {
        return instanceId;
    }

    public void setInsId(Long insId) {
        this.instanceId = insId;
    }

    public Integer getIsError() {
        return isError;
    }

    public void setIsError(Integer isError) {
        this.isError = isError;
    }

    public Integer getReason() {
        return reason;
    }

    public void setReason(Integer reason) {
        this.reason = reason;
    }

    public Integer getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(Integer responseTime) {
        this.responseTime = responseTime;
    }

    public Integer getCpuTime() {
        return cpuTime;
    }

    public void setCpuTime(Integer cpuTime) {
        this.cpuTime = cpuTime;
    }

    public Integer getExternalCount() {
        return externalCount;
    }

    public void setExternalCount(Integer externalCount) {
        this.externalCount = externalCount;
    }

    public Integer getExceptionCount() {
        return exceptionCount;
    }

    public void setExceptionCount(Integer exceptionCount) {
        this.exceptionCount = exceptionCount;
    }

    public Integer getSqlTime() {
        return sqlTime;
    }

    public void setSqlTime(Integer sqlTime) {
        this.sqlTime = sqlTime;
    }

    public Integer getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(Integer responseCode) {
        this.responseCode = responseCode;
    }

    public Long getResponseBytes() {
        return responseBytes;
    }

    public void setResponseBytes(Long responseBytes) {
        this.responseBytes = responseBytes;
    }

    public Long getMemoryAllocated() {
        return memoryAllocated;
    }

    public void setMemoryAllocated(Long memoryAllocated) {
        this.memoryAllocated = memoryAllocated;
    }

    public Integer getMethodCount() {
        return methodCount;
    }

    public void setMethodCount(Integer methodCount) {
        this.methodCount = methodCount;
    }

    public Integer getDtCount() {
        return dtCount;
    }

    public void setDtCount(Integer dtCount) {
        this.dtCount = dtCount;
    }

    public String getExactTransactionName() {
        return exactTransactionName;
    }

    public void setExactTransactionName(String exactTransactionName) {
        this.exactTransactionName = exactTransactionName;
    }

    // "-" marks a missing value in applog data
    private int getIntegerValueFromApplogsData(Object attributeValue){
        // Other values are converted through their string form, so Integer 250 and "250" both give
        // 250. The result is a primitive int, boxed into the Integer fields, so this path never
        // stores null.
        return ((attributeValue != null && !"-".equals(attributeValue)) ? StringUtils.getAsInteger(attributeValue.toString()) : -1);
    }

    private String getTraceId() {
        return this.traceId;
    }
}
