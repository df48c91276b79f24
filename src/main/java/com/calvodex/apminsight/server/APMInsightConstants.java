/*
 * Holds shared constants for the server side: trace directory paths, log type strings, time spans
 * in milliseconds with paired render intervals, business transaction codes, and enums that map
 * between short stored keys, longer display names and script or bucket names. Every field of an
 * interface is implicitly public static final, so each value here is computed once, when the
 * interface is first initialized. Several enums offer lookups, namely fromDisplayName,
 * getFieldByKey and getThreadState. Each of these returns null rather than throwing when the input
 * is unknown, so callers must check the result.
 */
package com.calvodex.apminsight.server;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;

public interface APMInsightConstants {

	/**
	 * Pattern with a four-digit year, two-digit month and two-digit day, separated by dashes. This
	 * one instance is shared by every class that reads the constant.
	 */
	SimpleDateFormat TRACE_DIR_FMT = new SimpleDateFormat("yyyy-MM-dd");
	String TRANSACTION_LOG_TYPE = "s247metricsapmdata";
    String DEFAULT_TRACE_DIR_HOME =  "apminsight";
    /**
     * Built with File.separatorChar, so the path is "apminsight/traces" on Unix-style systems and
     * "apminsight\traces" on Windows. The DEFAULT_ paths ignore the system property that
     * TRACE_DIR_HOME reads.
     */
    String DEFAULT_TRACE_HOME =  DEFAULT_TRACE_DIR_HOME + File.separatorChar + "traces";
    /**
     * Appends "I-" to the trace home, giving "apminsight/traces/I-" on Unix-style systems. Callers
     * complete the path by appending their own suffix.
     */
    String DEFAULT_INS_TRACE_HOME_PREFIX = DEFAULT_TRACE_HOME + File.separatorChar + "I" + "-";
    String BA_TXN_TYPE = "txn";
    String BA_EXCEPTION_TYPE = "exception";
	String BA_APM_MODULE = "APM";
	/**
	 * Reads the apminsight.tracesdir system property once, when the interface is initialized, and
	 * falls back to "apminsight". Setting the property after that point does not change this value
	 * or the two paths derived from it below.
	 */
	String TRACE_DIR_HOME = System.getProperty("apminsight.tracesdir", DEFAULT_TRACE_DIR_HOME);  // No I18N
    String TRACE_HOME = TRACE_DIR_HOME + File.separatorChar + "traces" ;
    /**
     * Same shape as DEFAULT_INS_TRACE_HOME_PREFIX, but rooted at the property-driven TRACE_HOME.
     * With the property unset, both hold equal strings.
     */
    String INS_TRACE_HOME_PREFIX = TRACE_HOME + File.separatorChar + "I" + "-";
    /**
     * The arithmetic is done in long because MINUTE_IN_MILLIS is long. This gives 60000, then
     * 3600000 for an hour and 86400000 for a day.
     */
    long MINUTE_IN_MILLIS = 60*1000;
    long HOUR_IN_MILLIS = 60 * MINUTE_IN_MILLIS;
    long DAY_IN_MILLIS = 24 * HOUR_IN_MILLIS;

	String EXCEPTION_LOG_TYPE = "s247apmexceptions";
	String TRACE_LOG_TYPE = "s247apmtraces";
	String LEAK_OBJECT_LOG_TYPE = "s247apmleakobjects";
	String LEAK_OBJECT_GROWTH_LOG_TYPE = "s247apmleakobjgrowth";
	String LEAK_SUMMARY_LOG_TYPE =  "s247apmleaksummary";
	String LEAK_TRACE_LOG_TYPE =  "s247apmleaktraces";
	String LEAK_EVENT_LOG_TYPE =  "s247apmleakevents";
	
	String INVULNERABLE_INSTANCE = "Invulnerable";
	String VULNERABLE_JARS_COUNT = "vulnerable_jars_count";
	String ONEINDEX_LOG_TYPE = "s247oneindex";
	
	/**
	 * Detection codes for business transactions. Each marked variant is its unmarked code plus 2:
	 * rule detected goes from 1 to 3, and auto detected goes from 2 to 4. Excluded is 5.
	 */
	int BUSINESS_TXN_RULE_DETECTED = 1;
	int BUSINESS_TXN_AUTO_DETECTED = 2;
	int BUSINESS_TXN_RULE_DETECTED_MARKED = 3;
	int BUSINESS_TXN_AUTO_DETECTED_MARKED = 4;
	int BUSINESS_TXN_EXCLUDED = 5;
	
	String OPENTELEMETRY_LOG_TYPE = "s247apmtracedata";
	String LLM_OBSERVABILITY_LOG_TYPE = "s247openai";
	/**
	 * OPENTELEMETRY_LOG_TYPE, ALL_TRACES_LOG_TYPE and ALLTRACE_LOG_TYPE are separate constants
	 * that hold the same string. Editing one does not change the others.
	 */
	String ALL_TRACES_LOG_TYPE = "s247apmtracedata";
	String ALL_TRACES_SAMPLING_LOG_TYPE = "s247apmsamplingtrace";
	String OT_LOG_SUB_TYPE = "ot";
	String XRAY_LOG_SUB_TYPE = "x-ray";
	/**
	 * Resolves through ALLTRACES_APPLOGS_KEYS.SERVICE_NAME.getValue(), which is "svc", to "and svc
	 * CONTAINS ". It ends with a space so that a caller can append the searched value directly.
	 */
	String SERVICE_NAME_CONDITION = "and "+ALLTRACES_APPLOGS_KEYS.SERVICE_NAME.getValue()+" CONTAINS ";
	String INSTANCE_NAME_PATTERN = "Instance_";
	String APM_TRANSACTION_LIST_EXPORT_FILE_NAME = "APM_Transaction_List.csv";
	String APM_DBOPERATION_LIST_EXPORT_FILE_NAME = "APM_DBOperation_List.csv";
	String APM_TXN_RAW_DATA_EXPORT_FILE_NAME = "APM_Transaction_Raw_Data.csv";
	String APM_DBO_RAW_DATA_EXPORT_FILE_NAME = "APM_DBOperation_Raw_Data.csv";
	int APM_APPLOG_QUERY_RESOURCE_LIMIT = 200;
	
    /**
     * Each constant's name() is used as the field key, which is why the identifiers keep mixed
     * case, as in httpMethod, and leading underscores, as in _zl_timestamp. Renaming a constant
     * changes the key string it yields.
     */
    enum APM_APPLOG_KEYS {
    	applicationid,applicationname,instanceid,instancename,collectiontime,datacollectiontime,exceptionid,exceptionname,transactionid,transactionname,ishttperror,exceptioncount,message, responsetime, iserrortrace, tracereason, cputime,externalcomponentcount,exceptions,
				sqltime,httpstatuscode,memoryallocated,internalcomponentcount,operations,parameters,bytesin,bytesout,blockid,_zl_timestamp,externalcomponents,failedcomponents,s247agentuid,methodcallscount,stacktrace,distributedtracecount,childtype,exacttransactionname,updatetime,
				sizeinbytes,errorinfo,errorparams,classcount,classsize,memoryleakid,summary,type,dumpfilename,tracecount,tracedata,iskey,sessionid,objectid,objecttype,classname,capturetime,description,ispotentialleak,elementscount,summaryparams,externalcomponentnames,
				failedcomponentnames,traceid,maxresponsetime,minresponsetime,requestcount,errorcount,apdex,satisfied,tolerating,frustrated,errorresponsetime,warning,fatal,minbytesin,maxbytesin,bytesincount,
				minbytesout,maxbytesout,bytesoutcount,entityname,entityid,entitytype,parententityname,parententitytype,parententityid,entitymethod,fourxxcount,fivexxcount,serverid,httpMethod,requestHeaders,
				responseHeaders,queryString,customParameters,userIdentifier,tracesize,_zl_value_size,path,parentapp,async,s247mongroupids,iskeymetrics,avgresponsetime,avgerrorresponsetime,
				avgfourxxcount,avgfivexxcount,avgbytesin,avgbytesout,avgmemoryallocated,minvalue,maxvalue,totalvalue,valuecount,groupids,resourceid,host,port,totalsatisfied,count,errorcount5xx,mid,errorcount4xx,errorpercent,
				totalcputime,avgcputime,satisfiedpercent,totaltolerating,toleratingpercent,totalfrustrated,frustratedpercent,warningcount,fatalcount,isalltraces,spanid,
				_na_groupids
		;
    }

	/**
	 * Seven categories, each holding a fixed list of keywords, and every keyword is lowercase. The
	 * lists come from Arrays.asList, so they are fixed-size: add or remove throws
	 * UnsupportedOperationException, while set still replaces an element in place.
	 */
	enum KeywordCategory {
		GENERAL_BUSINESS(Arrays.asList("customer", "quote", "contract", "logistics", "revenue", "discount", "asset", "registration")),  // No I18N
		CUSTOMER_INTERACTION(Arrays.asList("feedback", "support", "ticket", "issue", "complaint", "review", "rating", "survey", "response", "engagement", "loyalty", "membership", "reward", "crm")),  // No I18N
		FINANCIAL_ACCOUNT(Arrays.asList("payment", "finance", "billing", "transaction", "refund", "credit", "debit", "payroll", "balance", "investment", "loan", "mortgage", "deposits")),  // No I18N
		PRODUCT_SERVICE (Arrays.asList("product", "service", "inventory", "stock", "catalog", "listing", "item", "goods", "availability", "pricing", "rate", "feature", "specification", "option", "selection")), // No I18N
		ORDER_PURCHASE (Arrays.asList("order", "purchase", "cart", "checkout", "confirmation", "delivery", "shipping", "tracking", "status", "invoice", "receipt", "subscription", "reservation")), // No I18N
		USER_ACCOUNT_MANAGEMENT (Arrays.asList("user", "profile", "account", "settings", "preferences", "security", "authentication", "authorization", "password", "email", "contact", "address")), // No I18N
		MARKETING_SALES (Arrays.asList("campaign", "advertisement", "lead", "prospect", "sale", "promotion", "offer", "coupon", "newsletter", "webinar", "seminar", "exhibition")); // No I18N

		private final List<String> keywords;

		KeywordCategory(List<String> keywords) {
			this.keywords = keywords;
		}

		public List<String> getKeywords() {
			return keywords;
		}
	}

	enum OPENTELEMETRY_APPLOGS_KEYS {
		collectiontime,start_time,end_time,trace_id,name,type,service_type,service_name,origin_name,origin_type,duration,root,http,cloud_info,fault,error,throttle,user,resource_arn,cause,url,resource_hash,origin_hash,thread_id,thread_name,
		span_kind,http_status_code,http_method,instrumentation_name,instrumentation_version,custom_param,span_id,parent_id,instance_id,db_statement,host_ip,host_name,host_port,connection_string,db_name,exception_class,
		exception_message,stack_trace,application_id,server_monitor_id,log_sub_type,s247agentuid,cpu,bytes_out,bytes_in
		;
	}

	/**
	 * As in APM_APPLOG_KEYS, the constant names themselves serve as the field keys.
	 */
	enum LLM_APPLOGS_KEYS {
		timestamp,model,total_token,response_token,prompt_token,prompt,message,requesttime,function_call,error,instance_id,application_id,tr_id,host,api_key,agent_name,output_type,tool_name,tool_type,
		input,completion,output, client, price, conversation_id, sid,svc,is_toxic,is_prompt_injection,is_pii,prompt_details,cache_read_input_tokens,cache_creation_input_tokens
		;
	}

	/**
	 * Each constant pairs a short stored key (value) with a longer display name. Some pairs are
	 * identical, such as NAME, ROOT and CPU. Lookups by display name go through
	 * DISPLAY_NAME_LOOKUP, not through valueOf, which matches constant names.
	 */
	enum ALLTRACES_APPLOGS_KEYS {
	COLLECTION_TIME("ct","collectiontime"),START_TIME("s_time","start_time"),END_TIME("e_time","end_time"),TRACE_ID("tr_id","trace_id"),NAME("name","name"),COMPONENT_TYPE("type","type"),SERVICE_TYPE("styp","service_type"),
		SERVICE_NAME("svc","service_name"),ORIGIN_NAME("org","origin_name"),DURATION("dur","duration"),ROOT("root","root"),FAULT("fault","fault"),ERROR("err","error"),
		USER("usr","user"),URL("url","url"),THREAD_ID("th_id","thread_id"),THREAD_NAME("th_name","thread_name"),SPAN_KIND("knd","span_kind"),HTTP_METHOD("http_m","http_method"),INSTRUMENTATION_NAME("instr","instr"),
		INSTRUMENTATION_VERSION("instrver","instrver"),CUSTOM_PARAM("c_param","custom_params"),CUSTOM_PARAM_KEY("c_param.key","c_param_key"),CUSTOM_PARAM_VALUE("c_param.value","c_param_value"),ZLOGS_TIME_STAMP("_zl_timestamp","_zl_timestamp"),
		SPAN_ID("sid","span_id"),PARENT_SPAN_ID("psid","parent_id"),INSTANCE_ID("ins_id","instance_id"),STATUS("status","http_status_code"),DB_STATEMENT("db_stmt","db_statement"),DB_STATEMENT_HASH("db_stmt_hash","db_statement_hash"),IP("ip","host_ip"),
		HOST("host","host_name"),PORT("port","host_port"),DB_NAME("db_n","database_name"),EXCEPTION("exp","exception_class"),EXCEPTION_MESSAGE("exp_msg","exception_message"),STACK_TRACE("s_tr","stack_trace"),
		APPLICATION_ID("app_id","app_id"),SERVER_MONITOR_ID("svrid","svrid"),LOG_SUB_TYPE("lst","lst"),RESOURCE_PARAMS("r_param","request_params"),EXCLUSIVE_TIME("excl","exclusive_time"),CPU("cpu","cpu"),BYTES_IN("bin","bytes_in"),BYTES_OUT("bout","bytes_out"),DISTRIBUTED_COUNT("dt_cnt","dt_cnt"),
		HTTP_HEADERS("http_hdr","http_headers"),HTTP_HEADERS_KEY("http_hdr.key","http_hdr_key"),HTTP_HEADERS_VALUE("http_hdr.value","http_hdr_value"),INPUT_PARAMS_KEY("in_prms.key","in_param_key"),INPUT_PARAMS_VALUE("in_prms.value","in_param_value"),INPUT_PARAMS("in_prms","custom_params"),TXN_DURATION("txn_dur","txn_duration"),
		DISTRIBUTED_DATA("dt_data","dt_data"),FUNCTION_NAME("fn_name","function_name"),CAUSE("cause","cause"),MEMORY_USAGE("mem_usg","mem_usg"),PEER_INSTANCE_ID("peer_ins_id","peer_ins_id"),
        EXCEPTION_VS_COUNT("exps","exps"),EXCEPTION_COUNT("exp_cnt","exp_cnt"),TOTAL_EXCEPTION_COUNT("texp_cnt","texp_cnt"),ERROR_COUNT("err_cnt","err_cnt"),DATABASE_OPERATIONS("db_ops","db_operation"),
        PEER_HOST("p_host","p_host"),PEER_PORT("p_port","p_port"),APPLICATION_NAME("ApplicationName","application_name"),ROW_COUNT("row_count","row_count"),EXTERNAL_REQUEST_HEADER("ext_hdr","external_request_headers"),EXTERNAL_RESPONSE_HEADER("ext_rsp_hdr","external_response_headers"),REQUEST_COUNT("req_cnt","request_count"),EXTERNALCALL_COUNT("ext_cnt","externalcall_count"),
		METHOD_COUNT("method_cnt","method_count"),PEER_IP("p_ip","peer_host_ip"),EXTERNAL_STATUS("ext_status","ext_status_code"),EXTERNAL_METHOD("ext_http_m","ext_http_method"),DB_EXECUTION_PLAN("db_stmt_pln","db_execution_plan"),
		SESSION_ID("sessid","session_id"),VIEW_ID("vid","view_id"),PARENT_VIEW_ID("pvid","parent_view_id");
		private final String value;

	    private final String displayName;

	    ALLTRACES_APPLOGS_KEYS(String value, String displayName) {
	        this.value = value;
	        this.displayName = displayName;
	    }
	    

	    public String getValue() {
	        return value;
	    }

	    public String getDisplayName() {
	        return displayName;
	    }


	    /**
	     * Keyed by displayName. It is declared before the static block below because static
	     * initializers run in textual order, and the block needs the map to exist already.
	     */
	    private static final Map<String, ALLTRACES_APPLOGS_KEYS> DISPLAY_NAME_LOOKUP = new HashMap<>();

	    static {
	        // Fills the map in declaration order, so a later constant replaces an earlier one that
	        // shares its display name. For example, CUSTOM_PARAM and INPUT_PARAMS both use
	        // "custom_params", so that name resolves to INPUT_PARAMS.
	        for (ALLTRACES_APPLOGS_KEYS field : ALLTRACES_APPLOGS_KEYS.values()) {
	            DISPLAY_NAME_LOOKUP.put(field.displayName, field);
	        }
	    }

	    /**
	     * Exact, case-sensitive HashMap lookup. It returns null for unknown names and for null,
	     * since no null key is ever stored. For example, "service_name" returns SERVICE_NAME, but
	     * "Service_Name" returns null.
	     */
	    public static ALLTRACES_APPLOGS_KEYS fromDisplayName(String displayName) {
	        return DISPLAY_NAME_LOOKUP.get(displayName);
	    }

	    /**
	     * Applies the same exact-match rule as fromDisplayName, so a true result means
	     * fromDisplayName returns non-null for the same argument.
	     */
	    public static boolean isValidDisplayName(String displayName) {
	        return DISPLAY_NAME_LOOKUP.containsKey(displayName);
	    }
	}

    enum SERVERLESS_APPLOGS_KEYS {
	/**
	 * Defaults are evaluated once, at enum initialization. CollectionTime therefore holds the time
	 * the enum loaded, not the time of each use. The two JSONArray defaults are single instances
	 * returned to every caller of getDefaultValue.
	 */
	CollectionTime("CollectionTime", System.currentTimeMillis()), start_time("start_time", null), end_time("end_time", null), trace_id("trace_id", null), name("name", null), type("type", null),
	service_type("service_type", null), service_name("service_name", null), origin_name("origin_name", null), origin_type("origin_type", null), duration("duration", null), root("root", false),
	http("http", new JSONArray()), cloud_info("cloud_info", new JSONArray()), fault("fault", false), error("error", false), throttle("throttle", false),
	user("user", null), resource_arn("resource_arn", null), cause("cause", null), url("url", "/"), resource_hash("resource_hash", null), origin_hash("origin_hash", null),
	span_id("span_id", null), parent_id("parent_id", null), log_sub_type("log_sub_type", XRAY_LOG_SUB_TYPE)
	;
    private final String fieldName;
    /**
     * Not final, but nothing in this enum reassigns it after the constructor runs.
     */
    private Object defaultValue;
	
    SERVERLESS_APPLOGS_KEYS(String fieldName, Object defaultValue) {
        this.fieldName = fieldName;
        this.defaultValue = defaultValue;
    }

    public String getfieldName() {
        return fieldName;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
    };

    /**
     * Each metric pairs a variable name with the name of its companion operator variable. In every
     * constant, the operator name is the variable name followed by "_operator".
     */
    enum APM_LOOKOUT_VIEW_SCRIPT_VARIABLES {
    	AVERAGE_RESPONSETIME("average_responsetime","average_responsetime_operator"), TOTAL_REQUESTCOUNT("total_requestcount", "total_requestcount_operator"), TOTAL_ERRORCOUNT("total_errorcount","total_errorcount_operator"),
    	TOTAL_BYTESINCOUNT("total_bytesincount","total_bytesincount_operator"), TOTAL_BYTESOUTCOUNT("total_bytesoutcount","total_bytesoutcount_operator"), ERRORCOUNT_PERCENTAGE("errorcount_percentage", "errorcount_percentage_operator"), AVERAGE_APDEX("average_apdex","average_apdex_operator"),
    	SUCCESSCOUNT_PERCENTAGE("successcount_percentage","successcount_percentage_operator");
		
		/**
		 * This field is separate from Enum.name(). getName() returns the lowercase variable name,
		 * such as "average_responsetime", while name() still returns the constant, such as
		 * AVERAGE_RESPONSETIME.
		 */
		private final String name;
		private final String operatorName;
		
		APM_LOOKOUT_VIEW_SCRIPT_VARIABLES(String name, String operatorName){
			this.name = name;
			this.operatorName = operatorName;
		};
		
		public String getName() {
			return name;
		}
		
		public String getOperatorName() {
			return operatorName;
		}
		
    }
    
    /**
     * Filled by an instance initializer inside an anonymous ArrayList subclass. Only the reference
     * is final, so the shared list itself remains mutable.
     */
    List<String> HTTP_COMPONENT_NAMES = new ArrayList<String>() {
		{
			add("HTTP");
			add("HTTP CALL");
			add("WEBREQUEST");
		}
	};
	
	String APP_SERVER_COMP_TYPE  = "APPLICATION";
	String ALLTRACE_LOG_TYPE = "s247apmtracedata";
	String CUSTOM_PARAM_USER_IDENTIFIER = "_c_userid";
	
	String APP_VULNERABILITY_MGMT = "s247apmavmdependencies";
	
	int QUERY_LIMIT = 5000;

	String INSTANCE_BACKGROUND = "Instance_Background";

    /**
     * getName() returns the short code and getSymbol() returns the comparison sign, so EQUALS
     * gives "eq" and "=". Enum.name() still returns the constant name, such as "EQUALS".
     */
    enum OPERATORS_MAPPING {
        EQUALS("eq", "="),                      // No I18N
        NOT_EQUALS("neq", "!="),  // No I18N
        GREATER_THAN("gt", ">"),         // No I18N
        LESS_THAN("lt", "<"),            // No I18N
        GREATER_THAN_OR_EQUALS("gte", ">="),   // No I18N
        LESS_THAN_OR_EQUALS("lte", "<=");      // No I18N

        private final String name;
        private final String symbol;

        OPERATORS_MAPPING(String name, String symbol) {
            this.name = name;
            this.symbol = symbol;
        }

        public String getName() {
            return name;
        }

        public String getSymbol() {
            return symbol;
        }
    }

    /**
     * Each metric carries four spellings: a display name, a short trimmed name, a bucket name and
     * a script name. For example, RESPONSE_TIME gives "ResponseTime", "avgRT",
     * "average_responsetime" and "average_response_time". Pick the getter that matches the
     * consumer.
     */
    enum LOOKOUT_VIEW_METRICS {
        RESPONSE_TIME("ResponseTime", "avgRT", "average_responsetime", "average_response_time"),
        REQUEST_COUNT("RequestCount", "reqCnt", "total_requestcount", "total_requestcount"),
        ERROR_COUNT("ErrorCount", "errCnt", "total_errorcount", "total_error_count"),
        BYTES_IN_COUNT("BytesInCount", "bytesIn", "total_bytesincount", "total_bytesin_count"),
        BYTES_OUT_COUNT("BytesOutCount", "bytesOut", "total_bytesoutcount", "total_bytesout_count"),
        ERROR_COUNT_PERCENTAGE("ErrorCountPercentage", "errPer", "errorCount_percentage", "error_count_percentage"),
        APDEX("Apdex", "apdex", "average_apdex", "average_apdex"),
        /**
         * All four names are "throughput" here, unlike the other metrics.
         */
        THROGHPUT("Throughput", "throughput", "throughput", "throughput"),
        SUCCESS_COUNT_PERCENTAGE("SuccessCountPercentage", "successPer", "successCount_percentage", "success_count_percentage");

        private final String displayName;
        private final String trimmedName;
        private final String bucketName;
        private final String scriptName;

        LOOKOUT_VIEW_METRICS(String displayName, String trimmedName, String bucketName, String scriptName) {
            this.displayName = displayName;
            this.trimmedName = trimmedName;
            this.bucketName = bucketName;
            this.scriptName = scriptName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getTrimmedName() {
            return trimmedName;
        }

        public String getBucketName() {
            return bucketName;
        }

        public String getScriptName() {
            return scriptName;
        }
    }
    
    Integer ACTIVE_MONITORS = 0;
	String HTTP_COMPONENT = "HTTP";

	String JAVA_AGENT_BUSINESS_TXN_MIN_VERSION = "2.3f";

	//TimeVals
	long SECOND = 1000;
	/**
	 * Equal to MINUTE_IN_MILLIS above; the two are independent constants. Everything below is
	 * derived from this value as long.
	 */
	long MINUTE = 60000;
	long HOUR   = MINUTE *60;
	long HOUR_2 = HOUR * 2;
	long HOUR_3 = HOUR * 3;
	long HOUR_10 = HOUR * 10;
	long HOUR_20 = HOUR * 20;
	/**
	 * DAY is 86400000.
	 */
	long DAY    = HOUR * 24;
	long DAY_3  = DAY * 3;
	long DAY_5  = DAY * 5;
	long DAY_10 = DAY * 10;
	long DAY_20 = DAY * 20;
	/**
	 * DAY_30 is 2592000000, which exceeds Integer.MAX_VALUE, 2147483647. Keeping these spans in
	 * long matters, because casting DAY_30 to int would wrap to a negative number.
	 */
	long DAY_30 = DAY * 30;
	//Render Interval
	int DAY_30_RENDER_TIME_INTERVAL = 24 * 60;
	/**
	 * Each interval pairs by prefix with a span above, and the intervals shrink as the spans
	 * shrink. DAY_30 pairs with 24 * 60 = 1440, DAY_20 with 360, DAY_10 with 240, DAY_5 with 120,
	 * DAY_3 with 60 and DAY with 30. HOUR_20 pairs with 15, HOUR_10 with 10, HOUR_3 with 5, HOUR_2
	 * with 2 and the single hour with 1.
	 */
	int DAY_20_RENDER_TIME_INTERVAL = 6 * 60;
	int DAY_10_RENDER_TIME_INTERVAL = 4 * 60;
	int DAY_5_RENDER_TIME_INTERVAL = 2 * 60;
	int DAY_3_RENDER_TIME_INTERVAL = 60;
	int DAY_RENDER_TIME_INTERVAL = 30;
	int HOUR_20_RENDER_TIME_INTERVAL = 15;
	int HOUR_10_RENDER_TIME_INTERVAL = 10;
	int HOUR_3_RENDER_TIME_INTERVAL = 5;
	int HOUR_2_RENDER_TIME_INTERVAL = 2;
	int HOUR_1_RENDER_TIME_INTERVAL = 1;
	
	//ORDER
	String ORDER_DESC = "DESC";
	String ORDER_ASC = "ASC";

    /**
     * Maps short attribute keys to bucket names. Two attribute keys can share a bucket: both "cpu"
     * and "average_cpu" map to "average_cputime".
     */
    enum APM_DATA_BY_ENTITYID_SCRIPT {
        AVERAGE_RESPONSE_TIME("avgrt", "average_responsetime"),
        APDEX("apdex", "average_apdex"),
        THROUGHPUT("throughput", "total_txncount"),
        CPU("cpu", "average_cputime"),
        FATAL("fatal", "total_fatal"),
        ERRORS("errors", "total_errorcount"),
        ERROR_PERCENTAGE("err_per", "errorCount_percentage"),
        MIN_RESPONSE_TIME("minrt", "min_responsetime"),
        MAX_RESPONSE_TIME("maxrt", "max_responsetime"),
        TOTAL_RESPONSE_TIME("totalrt", "total_responsetime"),
        MIN_BYTES_IN("minbytesin", "min_bytesin"),
        MAX_BYTES_IN("maxbytesin", "max_bytesin"),
        MIN_BYTES_OUT("minbytesout", "min_bytesout"),
        MAX_BYTES_OUT("maxbytesout", "max_bytesout"),
        AVERAGE_BYTES_OUT("avgbytesout", "average_bytesout"),
        AVERAGE_BYTES_IN("avgbytesin", "average_bytesin"),
        TOTAL_BYTES_IN("totalbytesin", "total_bytesin"),
        TOTAL_BYTES_OUT("totalbytesout","total_bytesout"),
        SUCCESS_COUNT("successcount","success_count"),
        SATISFIED_COUNT("satisfied","total_satisfied"),
        TOLERATING_COUNT("tolerating","total_tolerating"),
        FRUSTRATED_COUNT("frustrated","total_frustrated"),
        /**
         * Shares the attribute "fatal" with FATAL, and both map to "total_fatal". getFieldByKey
         * returns FATAL's bucket first, with the same result either way.
         */
        FATAL_COUNT("fatal","total_fatal"),
        TOTAL_CPU_TIME("total_cpu","total_cputime"),
        AVERAGE_CPU_TIME("average_cpu","average_cputime"),
        TOTAL_REQUEST_COUNT("totalct","total_requestcount");

        private final String attribute;
        private final String bucketName;

        APM_DATA_BY_ENTITYID_SCRIPT(String attribute,String bucketName) {
            this.attribute = attribute;
            this.bucketName = bucketName;
        }

        public String getAttribute() {
            return attribute;
        }

        public String getBucketName() {
            return bucketName;
        }

        /**
         * Scans the constants in declaration order and compares attributes ignoring case. It
         * returns the first matching bucket name, or null when nothing matches, including for a
         * null key. For example, "AVGRT" returns "average_responsetime".
         */
        public static String getFieldByKey(String key) {
            for (APM_DATA_BY_ENTITYID_SCRIPT metric : values()) {
                if (metric.attribute.equalsIgnoreCase(key)) {
                    return metric.bucketName;
                }
            }
            return null;
        }
    }

	String MONITOR_GROUP = "monitor_group";

	String TAGS = "tags";   // No I18N

	/**
	 * Each profile lists read, write and delete locations as fixed-size Arrays.asList lists, plus
	 * a numeric config type. The location strings are written as literals and are not taken from
	 * the CASSANDRA and DFS constants below.
	 */
	enum APMConfigProfiles{
		AUTO_PROFILER(Arrays.asList("CASSANDRA", "DFS"), Arrays.asList("CASSANDRA", "DFS"), Arrays.asList("CASSANDRA", "DFS"), 1),
		CUSTOM_INSTRUMENTATION(Arrays.asList("CASSANDRA", "DFS"), Arrays.asList("CASSANDRA", "DFS"), Arrays.asList("CASSANDRA", "DFS"), 2),
		AUTO_PROFILER_PROCESS_LIST(Arrays.asList("CASSANDRA"), Arrays.asList("CASSANDRA"), Arrays.asList("CASSANDRA"), 3),
		AUTO_PROFILER_K8_PROCESS_LIST(Arrays.asList("CASSANDRA"), Arrays.asList("CASSANDRA"), Arrays.asList("CASSANDRA"), 4);

		private final List<String> readLocations;
		private final List<String> writeLocations;
		private final List<String> deleteLocations;
		/**
		 * Returns the first read location, so "CASSANDRA" for every declared profile. It relies on
		 * the read list being non-empty, which holds for all four constants.
		 */
		public String readFrom() {
			return this.readLocations.get(0);
		}
		public List<String> getReadLocations() {
			return this.readLocations;
		}
		public List<String> getWriteLocations() {
			return this.writeLocations;
		}
		public List<String> getDeleteLocations() {
			return this.deleteLocations;
		}
		private final int configType;
		public int getConfigType() {
			return this.configType;
		}
		/**
		 * The config types run 1 to 4 in declaration order, so each equals ordinal() + 1.
		 * Inserting a profile in the middle would break that relationship.
		 */
		APMConfigProfiles(List<String> read, List<String> write, List<String> delete, int configType) {
			this.readLocations = read;
			this.writeLocations = write;
			this.deleteLocations = delete;
			this.configType = configType;
		}
	}

    String AVM_STATUS_CLOSE = "close";
    String AVM_STATUS_OPEN = "open";
	String AVM_ZL_TIMESTAMP_FIELD = "_zl_timestamp";
    String VULNERABLE_DEPS_CHECK_ENABLED = "vulnerable.dependencies.check.enabled";
    String AVM_CVE_FIELD_CRITICAL_COUNT =  "critical_cve_count";
    String AVM_CVE_FIELD_HIGH_COUNT =  "high_severity_cve_count";
    String AVM_CVE_FIELD_MEDIUM_COUNT =  "medium_severity_cve_count";
    String AVM_CVE_FIELD_LOW_COUNT = "low_severity_cve_count";
    String AVM_THIRD_PARTY_OWNERSHIP = "third-party";

	enum AVM_APPLOGS_KEYS {
		application_id, instance_id, dependency_id, app_name, instance_name, filepath, last_scanned_time, critical_cve_count, high_severity_cve_count, medium_severity_cve_count, low_severity_cve_count,
		score, message, timestamp, ownership,s247agentuid
	}

	enum AVM_SEVERITY_TYPE {
		critical,high,medium,low,total_count,count
	}

	enum AVM_CLIENT_KEYS {
		last_modified, detected_on, age_in_days, status, severity_split, top_band, app_info, app_id, name, vulnerability, affected_app_count, impacted_apps_count, impacted_apps,appid
	}

	enum AVM_CVE_KEYS {
		cve_id, score, severity, description, cvss_version, cwe_name
	}

	enum AVM_LIBRARY_KEYS {
		library, library_name, product, vendor, version, lib_id, vulnerabilities, open, close
	}

	/**
	 * Pairs an internal name with a client key. getName() reads this field, not Enum.name(), so
	 * LAST_SCANNED returns "last_detected".
	 */
	enum AVM_TOP_BAND_KEYS {
		VERSION("version", "mysql.version"), CRITICAL("critical", "monitor.status.critical"), HIGH("high", "practice.severity.high"), MEDIUM("medium", "rum.analytics.medium"), LOW("low", "practice.severity.low"),
		FIRST_DETECTED("first_detected", "first.detected"), LAST_SCANNED("last_detected", "last.scanned"), DAYS("days", "snapshot.age.days"), VULNERABILITY_INFO("vulnerability_info", "vulnerabilityInfo"),
		AFFECTED_LIBRARIES("affected_library", "affectedLibs"), AFFECTED_APPLICATIONS("affected_apps", "affectedApps"),
        STATUS("status", "practice.status.name"),SCORE("score", "risk.score"),SEVERITY("severity", "apminsight.severity"),CVSS_VERSION("cvss_version", "cvss.version"),INSTANCE_TYPE("instance_type", "iType"), FIRST_DETECTED_TIME("first_detected_time", "firstdetectedtime"), VULNERABILITY_STATUS("vulnerability_status","vulnerabilitystatus");
		private final String name;
		private final String clientKey;

		AVM_TOP_BAND_KEYS(String name, String clientKey) {
			this.name = name;
			this.clientKey = clientKey;
		}

		public String getName() {
			return name;
		}

		public String getClientKey() {
			return clientKey;
		}
	}

	/**
	 * Uses the same six names as the constants of java.lang.Thread.State.
	 */
	enum THREAD_STATE {
		NEW,RUNNABLE,BLOCKED,WAITING,TIMED_WAITING,TERMINATED;

		/**
		 * A case-insensitive linear match on name(), so "timed_waiting" returns TIMED_WAITING. It
		 * returns null for unknown text and for null, because equalsIgnoreCase(null) is false.
		 * Unlike valueOf, it never throws IllegalArgumentException.
		 */
		public static THREAD_STATE getThreadState(String str) {
			for (THREAD_STATE state : THREAD_STATE.values()) {
				if (state.name().equalsIgnoreCase(str)) {
					return state;
				}
			}
			return null;
		}
	}

	boolean AUTO_PROFILER_PROFILE_CREATION_ENABLED_FOR_USERS = false;
	int AUTO_PROFILER_RULE_ASSOCIATION_PER_PROFILE_LIMIT = 50;
	int PROCESS_DISCOVERY_DEFAULT_INTERVAL = 5;
	/**
	 * Holds the same strings as the location literals in APMConfigProfiles.
	 */
	String DFS = "DFS";
	String CASSANDRA = "CASSANDRA";
	int DC_TASK_SCHEDULE_DEFAULT_FREQUENCY = 5;
	
}
