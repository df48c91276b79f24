/*
 * Converts a nested, list-based transaction trace into the JSON arrays a trace view reads.
 * getTraceAsJSON walks the tree once, depth first, through addTraceItemToJSONArray. That method
 * numbers each node and moves SQL statements, external-call details, exception stacks and
 * distributed-trace links into side arrays that the node points to by 1-based index. It also
 * passes each node to processBasedOnExclusive, which builds per-metric, per-component and
 * remote-call totals. After the walk, fillSlowestComponents and fillComponentTimeBreakup turn
 * those totals into summary arrays; all of this state lives in instance fields, so one instance
 * serves one trace and is built only once.
 */
package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.util.APMInsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Each instance holds one trace's input, its output arrays and running counters, none of which are
 * ever reset.
 */
public class TransactionTraceDataCreator {
	
	/**
	 * Keys of each node object in the trace array and of the statement objects; COL_SQLIDX,
	 * COL_EXCIDX and COL_DTIDX hold 1-based positions into the side arrays.
	 */
	public static final String COL_ID  = "id";
	public static final String COL_TIME = "time";
	public static final String COL_COMP = "component";
	public static final String COL_METRIC  = "metric";
	public static final String COL_TOTAL = "total";
	public static final String COL_EXCLUSIVE = "exclusive";
	public static final String COL_LEVEL = "level";
	public static final String COL_PARENT = "parent";
	public static final String COL_ISLEAF = "isLeaf";
	public static final String COL_HASSQL = "hasSQL";
	public static final String COL_SQLIDX = "sqlIdx";
	public static final String COL_EXCIDX = "excIdx";
	public static final String COL_QUERY = "query";
	public static final String COL_QUERY_HASH = "query_hash";
	public static final String COL_EXPLAIN_QUERY = "query_plan";
	/**
	 * Keys of the per-metric accumulators in slowestItemMap: the number of nodes with positive
	 * exclusive time and the sum of that time.
	 */
	public static final String SLOW_ITEM_COUNT = "count";
	public static final String SLOW_ITEM_DURATION = "duration";
	public static final String COL_DTIDX = "dtIdx";
	public static final String COL_INFOIDX ="infoIdx";
	public static final String COL_ROWCOUNT = "rows";
	public static final String DB_TYPE = "db_type";
	public static final String SPAN_INFO = "span_info";
	//extInfo columns
	public static final String URL = "url";
	/**
	 * Parameter keys copied into ext_info objects; REQUEST_HEADER and RESPONSE_HEADER are the
	 * output keys for values read from req_headers and res_headers.
	 */
	public static final String STATUS = "status";
	public static final String REQUEST_HEADER = "req_header";
	public static final String RESPONSE_HEADER = "res_header";
	public static final String TXN_DURATION = "transactionDuration";
	public static final String EXCLUSIVE_TIME = "exclusiveTime";
	
	//span columns
	public static final String SPAN_START_TIME = "st";
	public static final String SPAN_END_TIME  = "et";
	public static final String SPAN_DURATION = "md";
	/**
	 * Short keys written into statement objects; st and et are written as literals with the same
	 * values as SPAN_START_TIME and SPAN_END_TIME.
	 */
	public static final String DATABASE_NAME = "dn";
	public static final String HOST_NAME = "hn";
	public static final String IP = "ip";
	public static final String QUERY_STATEMENT = "qs";
	public static final String FUNCTION_NAME = "fn";
	public static final String PORT_NUMBER = "pn";
	public static final String END_TIME = "e_time";
	public static final String APM = "apm";
	/**
	 * Used as a regex with matches(), so a host part counts as local only if the whole of it
	 * matches one of the three alternatives.
	 */
	public static final String LOCALIPADDRESSES = "localhost|127.0.0.1|0.0.0.0";

	public static final Pattern IP_PATTERN = Pattern.compile("^((?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?))$");
	/**
	 * Lower-case component names whose nodes add to sqlTime even when the node has no query text;
	 * filled once in the static block and read by isDbComponent.
	 */
	private static final Set<String> DB_COMPONENT_SET = new HashSet<>();

	static {
		DB_COMPONENT_SET.add("sql");
		DB_COMPONENT_SET.add("mysql");
		DB_COMPONENT_SET.add("mysqli");
		DB_COMPONENT_SET.add("postgres");
		DB_COMPONENT_SET.add("postgresql");
		DB_COMPONENT_SET.add("mssql");
		DB_COMPONENT_SET.add("oracle");
		DB_COMPONENT_SET.add("sqlite");
		DB_COMPONENT_SET.add("mariadb");
		DB_COMPONENT_SET.add("db2");
		DB_COMPONENT_SET.add("sybase");
		DB_COMPONENT_SET.add("ibmdb2");
		DB_COMPONENT_SET.add("pgsql");
		DB_COMPONENT_SET.add("yugabyte");
		DB_COMPONENT_SET.add("informix");
		DB_COMPONENT_SET.add("jdbc");
		DB_COMPONENT_SET.add("pdo");
		DB_COMPONENT_SET.add("oledb");
		DB_COMPONENT_SET.add("sqlce");
	}

	/**
	 * Root trace item as a list: 0 start timestamp, 1 metric name, 2 component, 3 total time, 4
	 * exclusive time, 5 parameter map, and 6 the child items, present only when the list has seven
	 * elements.
	 */
	private final List traceData ;
	/**
	 * Passed into the output as is; when it is not null, getTraceAsJSON casts it to JSONArray to
	 * log it.
	 */
	private final List errorData;
	/**
	 * Subtracted from node start times to give statement and ext_info offsets, e.g. a node at 1500
	 * in a trace starting at 1000 gets time 500.
	 */
	private final long startTime;
	/**
	 * Total trace duration; whatever the kept slowest metrics don't cover is reported as others.
	 */
	private final long duration;
	/**
	 * Output arrays, created together on the first getTraceAsJSON call; a non-null traceArray
	 * means the build is done.
	 */
	private JSONArray traceArray;
	private JSONArray stmtArray;
	private JSONArray ext_info_array;
	private JSONArray slowestItemsArray;
	private JSONArray componentsBreakupArray;
	private JSONObject disticntRemoteCalls;
	private JSONArray excArray;
	private JSONArray dtArray;
	private JSONArray additionalInfoArray;
	/**
	 * Running 1-based counters. traceItemIdx is the id of the last node added; each of the others
	 * is the index the next side-array entry will get, so entry n sits at array position n-1.
	 */
	private long traceItemIdx = 1;
	private long sqlItemIdx = 1;
	private long ext_info_idx = 1;
	private long excItemIdx = 1;
	private long dtItemIdx = 1;
	private Map txnDetails;
	/**
	 * Maps a metric name to its {count, duration} accumulator; processBasedOnExclusive creates it
	 * on first use.
	 */
	private Map slowestItemMap;
	/**
	 * Maps a component name to its summed positive exclusive time; fillComponentTimeBreakup emits
	 * it.
	 */
	private Map componentsMap = new HashMap();
	private Map httpArgs;
	/**
	 * How many top metrics fillSlowestComponents keeps before the rest goes to others.
	 */
	private int slowestN = 5;
	public List dbOpnsList = new ArrayList();
	/**
	 * Totals built during the walk: exclusive time of SQL or database-component nodes, and of
	 * nodes with external-call details. They stay 0 until getTraceAsJSON has run.
	 */
	public Long sqlTime = 0L;
	public Long extInfoTime = 0L;
	/**
	 * When the regex string is non-empty, processBasedOnExclusive sends every node to
	 * addToRemoteCalls, which tests component names against externalPattern.
	 */
	private String externalCallsRegex = null;
	private Pattern externalPattern = null;
	/**
	 * Caches instance-id lookups per agent key, including -1 results, so a key that resolved is
	 * not looked up again.
	 */
	private Map<String, Long> agentKeyVsInsId = new HashMap<>();

	/**
	 * The shorter constructors pass null for the missing txn details, error data, HTTP args and
	 * external-call settings; null values end up as null slots in the output array.
	 */
	public TransactionTraceDataCreator(final List traceData,final long startTime, final long duration){
		this(traceData,null,startTime, duration);
		
	}
	
	public TransactionTraceDataCreator(final List traceData,final List errorData,final long startTime, final long duration){
		this(traceData, errorData, startTime, duration, null);
	}
	
	public TransactionTraceDataCreator(final List traceData,final List errorData,final long startTime, final long duration,final Map httpArgs){
		this(null,traceData, errorData, startTime, duration, httpArgs);
	}
	
	public TransactionTraceDataCreator(Map txnDetails,final List traceData,final List errorData,final long startTime, final long duration,final Map httpArgs){ 
		this(txnDetails,traceData, errorData, startTime, duration, httpArgs, null, null);
	}

	public TransactionTraceDataCreator(Map txnDetails,final List traceData,final List errorData,final long startTime, final long duration,final Map httpArgs,String externalCallsRegex, Pattern externalPattern){
		this.txnDetails = txnDetails;
		this.traceData = traceData;
		this.errorData = errorData;
		this.startTime = startTime;
		this.duration = duration; 
		this.httpArgs = httpArgs;
		this.externalCallsRegex = externalCallsRegex;
		this.externalPattern = externalPattern;
	}
	
	/**
	 * Builds the output on the first call and returns an eleven-element array in fixed order:
	 * trace nodes, statements, slowest items, component breakup, error data, HTTP args, txn
	 * details, remote calls, exception traces, distributed-trace links, ext_info. Position is the
	 * only thing that tells the slots apart.
	 */
	public JSONArray getTraceAsJSON(){
		if(traceArray == null){
			traceArray = new JSONArray();
			stmtArray = new JSONArray();
			ext_info_array = new JSONArray();
			slowestItemsArray = new JSONArray(); 
			componentsBreakupArray = new JSONArray();
			disticntRemoteCalls = new JSONObject();
			excArray = new JSONArray();
			dtArray = new JSONArray();
			// The root gets id 1, parent 0 and level 0; the walk fills the side arrays and the
			// accumulators before the summaries below read them.
			addTraceItemToJSONArray(traceArray, traceItemIdx, 0, 0, traceData);
			// Must run after the walk, because it reads the slowestItemMap that the walk builds.
			fillSlowestComponents();
			fillComponentTimeBreakup();
		}
		JSONArray trace = new JSONArray();
		trace.add(traceArray);
		trace.add(stmtArray);
		trace.add(slowestItemsArray);
		trace.add(componentsBreakupArray);
		trace.add(errorData);
		trace.add(httpArgs);
		trace.add(txnDetails);
		// Rebuilt from disticntRemoteCalls on every call, unlike the arrays above.
		trace.add(processRemoteCalls(disticntRemoteCalls));
		trace.add(excArray);
		trace.add(dtArray);
		trace.add(ext_info_array);

		if(errorData != null){
			APMInsightLogger.getLogger().log(Level.FINE, "Error Data = "+((JSONArray)errorData).toJSONString());
		}
		// Dumps the arrays only when the logger level is exactly FINE, not at finer levels.
		if(APMInsightLogger.getLogger().getLevel().equals(Level.FINE)) {	
			APMInsightLogger.getLogger().log(Level.FINE,"Trace array = "+traceArray.toJSONString());
			APMInsightLogger.getLogger().log(Level.FINE,"Statement array = "+stmtArray.toJSONString());
			APMInsightLogger.getLogger().log(Level.FINE,"slowest Items array = "+slowestItemsArray.toJSONString());
			APMInsightLogger.getLogger().log(Level.FINE,"url array = "+ext_info_array.toJSONString());
			APMInsightLogger.getLogger().log(Level.FINE,"Components break up array = "+componentsBreakupArray.toJSONString());
		}
		return trace;  
	} 

	/**
	 * Flattens component -> (call name -> [count, summed exclusive]) into component -> list of
	 * {name, value, exclusive}, where value is the call count. For example, two calls of 30 and 20
	 * under one component give {name, value: 2, exclusive: 50}. Returns an empty object when
	 * nothing was recorded.
	 */
	private Object processRemoteCalls(Map<String, Object> disticntRemoteCallsJSON){
		JSONObject remoteCalls = new JSONObject();
		if (disticntRemoteCallsJSON != null && disticntRemoteCallsJSON.size()>0) {
			Set<Entry<String, Object>> eachRemoteCallComponents = ((Map)disticntRemoteCallsJSON).entrySet();
			for (Entry<String, Object> eachRemoteCallComponent : eachRemoteCallComponents) {
				Map<String, List<Long>> eachRemoteCallComponentMap = (Map<String, List<Long>>) eachRemoteCallComponent.getValue();
				JSONArray eachComponentRemoteCallsList = new JSONArray();
				for (Entry<String, List<Long>> eachRemoteCall : eachRemoteCallComponentMap.entrySet()) {
					JSONObject eachRemoteCallJSON = new JSONObject();
					eachRemoteCallJSON.put("name", eachRemoteCall.getKey());
					eachRemoteCallJSON.put("value", eachRemoteCall.getValue().get(0));
					eachRemoteCallJSON.put("exclusive", eachRemoteCall.getValue().get(1));
					eachComponentRemoteCallsList.add(eachRemoteCallJSON);
				}
				remoteCalls.put(eachRemoteCallComponent.getKey(), eachComponentRemoteCallsList);
			}
		}
		return remoteCalls;
	}
	
	/**
	 * Appends one node and then its children depth first, so ids follow pre-order. A root with
	 * children A (which has child A1) and B gives root=1, A=2, A1=3, B=4, with parents 0, 1, 2, 1.
	 * Side-array entries are made only when the parameter map is non-empty.
	 */
	private void addTraceItemToJSONArray(JSONArray array, long id, long parent, int level, List traceItem){
		JSONObject jsonObject = getJSONObjectForTraceItem(id, parent, level, traceItem);
		Map parameters = (Map) traceItem.get(5);
		if(parameters != null && !parameters.isEmpty()){
			Object queryValue = parameters.get(COL_QUERY);
			String query = queryValue == null ? null : String.valueOf(queryValue);
			// A non-empty query makes this a SQL node: a statement object is appended to
			// stmtArray, and the node gets hasSQL plus the statement's 1-based index.
			if(!StringUtils.isEmptyString(query)){
				JSONObject stmtObject = new JSONObject();
				long timeStamp = (Long) traceItem.get(0) - startTime;
				stmtObject.put(COL_TIME, timeStamp);
				stmtObject.put(COL_SQLIDX,sqlItemIdx);
				// Line-break tags are removed before the hash is computed, so queries that differ
				// only by them share a hash.
				query = query.replace("<br/>", "");
				stmtObject.put(COL_QUERY, query);
				// The node's exclusive time is both the statement's duration and its share of
				// sqlTime; et below is start plus this value.
				Long exclusive = StringUtils.getAsLong(traceItem.get(4));
				sqlTime += exclusive;
				stmtObject.put(COL_EXCLUSIVE, exclusive);
				jsonObject.put(COL_HASSQL,true);
				jsonObject.put(COL_SQLIDX, sqlItemIdx);
				if(parameters.containsKey(COL_ROWCOUNT)) {
					stmtObject.put(COL_ROWCOUNT, parameters.get(COL_ROWCOUNT));
				}
				List stackTrace = (List) parameters.get("stacktrace");
				if(stackTrace != null && !stackTrace.isEmpty()){
					stmtObject.put("stacktrace", stackTrace);
					jsonObject.put("hasSqlTrace", true);
				}
				Object explainPlan = parameters.get(COL_EXPLAIN_QUERY);
				if(explainPlan != null) {
					stmtObject.put(COL_EXPLAIN_QUERY, explainPlan);
					jsonObject.put("hasExplainQuery", true);
				}
				String query_hash = APMInsightUtil.generateHashValue(query);
				stmtObject.put(COL_QUERY_HASH, query_hash);
				// db_type is the node's component name.
				stmtObject.put(DB_TYPE, jsonObject.get(COL_COMP));
				/*
					Host, ip and port are taken from the parameters when present; otherwise host and port
					are read from the last " - " separated part of the metric name
				* */
				String dbName = (String) parameters.get("db");
				if(dbName != null)
					stmtObject.put(DATABASE_NAME, dbName);
				String host = (String) parameters.get("host");
				String ip = (String) parameters.get("ip");
				if(host != null || ip != null) {
					if(host!=null) stmtObject.put(HOST_NAME, host);
					if(ip!=null) stmtObject.put(IP, ip);
					Object port = parameters.get("port");
					if(port!=null) stmtObject.put(PORT_NUMBER, String.valueOf(port));
				} else {
					String[] methodParts = ((String) jsonObject.get("metric")).split(" - ");
					if(methodParts.length > 1) {
						String hnPart = methodParts[methodParts.length - 1];
						if(hnPart.contains(":")) { // ':' is must to find out HOST name and PORT number
							String[] parts = hnPart.split(":", 2);
							if(parts[0].matches(LOCALIPADDRESSES) || IP_PATTERN.matcher(parts[0]).matches()) {
								stmtObject.put(HOST_NAME, hnPart.split(":")[0]);
							}
							String portPart = parts[1].trim().split("\\s+")[0];
							stmtObject.put(PORT_NUMBER, portPart);
						}
					}
				}
				long endTimeSTamp = (Long) traceItem.get(0) + exclusive;
				stmtObject.put("st", traceItem.get(0));
				stmtObject.put("et", endTimeSTamp);
				stmtObject.put(FUNCTION_NAME, jsonObject.get("metric"));
				stmtArray.add(stmtObject);
				sqlItemIdx++;
			}
			else {
				// Nodes without query text still add to sqlTime when their component is a known
				// database name, e.g. "MySQL" matches mysql case-insensitively.
				String componentName = traceItem.get(2) == null ? null : String.valueOf(traceItem.get(2));
				if (isDbComponent(componentName)) {
					Long exclusive = StringUtils.getAsLong(traceItem.get(4));
					sqlTime += exclusive;
				}
			}
			JSONObject ext_info = (JSONObject) parameters.get("ext_info");
			// Any of these keys marks an external call; the node gets hasExtInfo and an
			// ext_info_idx that points into ext_info_array.
			if(ext_info !=null || parameters.get(URL) != null || parameters.get(STATUS) != null || parameters.get(REQUEST_HEADER) != null || parameters.get(RESPONSE_HEADER) != null || parameters.get("req_headers") != null || parameters.get("res_headers")!=null){
				JSONObject ext_info_Object = new JSONObject();
				Long exclusive;
				long timeStamp = (Long) traceItem.get(0) - startTime;
				ext_info_Object.put(COL_TIME, timeStamp);
				ext_info_Object.put("ext_info_idx", ext_info_idx);
				String component = (String) traceItem.get(2);
				// Host, ip and port come from the nested ext_info map when it exists, otherwise
				// from the parameters themselves.
				Map source = ext_info != null ? ext_info : parameters;
				String hostName = (String)source.get("host");
				String ip = (String) source.get("ip");
				Long port = StringUtils.getAsLong(source.get("port"));
				String host = "HTTP".equals(component) ? StringUtils.isEmptyString(hostName)? ip : hostName : (StringUtils.isEmptyString(ip)?hostName:ip);
				if(host==null) host ="";
				// Built before the empty-host check below, so an empty host still gives a label
				// that starts with a colon.
				ext_info_Object.put("ext_info",  host+":"+port);  //TODO : figureout what we want to show as host
				if(parameters.containsKey("req_headers")) {
					ext_info_Object.put(REQUEST_HEADER, parameters.get("req_headers"));
				}
				if(parameters.containsKey("res_headers")) {
					ext_info_Object.put(RESPONSE_HEADER, parameters.get("res_headers"));
				}
				if(parameters.containsKey("req_headers")) {
					ext_info_Object.put(REQUEST_HEADER, parameters.get("req_headers"));
				}
				if(parameters.containsKey("res_headers")) {
					ext_info_Object.put(RESPONSE_HEADER, parameters.get("res_headers"));
				}
				if(parameters.containsKey(URL)) {
					ext_info_Object.put(URL, parameters.get(URL));
				}
				if(parameters.containsKey(STATUS)) {
					ext_info_Object.put(STATUS, parameters.get(STATUS));
				}
				if(!StringUtils.isEmptyString(host))
					ext_info_Object.put(HOST_NAME, host);
				if(port !=-1) ext_info_Object.put(PORT_NUMBER, port);
				exclusive = StringUtils.getAsLong(traceItem.get(4));
				extInfoTime += exclusive;
				ext_info_Object.put(COL_EXCLUSIVE, exclusive);
				jsonObject.put("hasExtInfo",true);
				jsonObject.put("ext_info_idx", ext_info_idx);
				ext_info_array.add(ext_info_Object);
				ext_info_idx++;
			}
			List excTrace = (List) parameters.get("exception_st");
			// A non-empty exception stack goes to excArray, and the node gets hasExcTrace and the
			// entry's 1-based excIdx.
			if(excTrace != null && !excTrace.isEmpty()){
				JSONObject excObject = new JSONObject();
				excObject.put(COL_EXCIDX,excItemIdx);
				excObject.put("exctrace", excTrace);
				jsonObject.put("hasExcTrace", true);
				jsonObject.put(COL_EXCIDX, excItemIdx);
				excArray.add(excObject);
				excItemIdx++;
			}
			JSONObject dtdata = (JSONObject) parameters.get("dtdata");
			// A distributed-trace link records the downstream transaction name, its start time and
			// the instance id resolved from the agent key.
			if(dtdata != null) {
				jsonObject.put("isdtTrace", true);
				jsonObject.put(COL_DTIDX, dtItemIdx);
				JSONObject dtObject = new JSONObject();
				dtObject.put(COL_DTIDX, dtItemIdx);
				dtObject.put("txn_name", dtdata.get("t_name"));
				dtObject.put("start_time", dtdata.get("s_time"));
				dtObject.put("instance_id", getDistributedTraceInsId((String) dtdata.get("instance_id")));
				dtArray.add(dtObject);
				dtItemIdx++;
			}
			// Span ids are copied only when sid is non-empty; a missing psid becomes an empty
			// string.
			String parentSpanId = parameters.getOrDefault("psid", "").toString();
			String spanId = parameters.getOrDefault("sid", "").toString();
			if(!spanId.isEmpty()){
				jsonObject.put("span_id", spanId);
				jsonObject.put("parent_span_id", parentSpanId);
			}
		}
		// The node is added before processBasedOnExclusive runs, so it already carries hasSQL and
		// sqlIdx, which that method uses to find the statement.
		array.add(jsonObject);
		processBasedOnExclusive(jsonObject);
		// Only seven-element lists carry children; six-element lists are leaves.
		List<List> children = traceItem.size() == 7 ? (List<List>) traceItem.get(6) : null;

		if(children != null && !children.isEmpty()){
			++level;
			// parent is this node's own id: traceItemIdx still equals id here because none of its
			// descendants has been numbered yet.
			parent = traceItemIdx;
			for(List currTraceItem : children){
				traceItemIdx = traceItemIdx + 1;
				addTraceItemToJSONArray(array,traceItemIdx, parent, level,currTraceItem);
			}
		}
	}
	
	
	/**
	 * Counts calls and sums exclusive time per component and call name, but only for component
	 * names that fully match externalPattern. The two-element list is [count, summed exclusive],
	 * so a 20 ms call after a 30 ms one turns [1, 30] into [2, 50].
	 */
	private void addToRemoteCalls(String componentName, String componentValue, Long exclusive) {
		if (externalPattern.matcher(componentName).matches()) {
			List<Long> remoteCallData = null;
			if (!disticntRemoteCalls.containsKey(componentName)) {
				disticntRemoteCalls.put(componentName, new JSONObject());
			}
			if (((JSONObject)disticntRemoteCalls.get(componentName)).get(componentValue) == null) {
				((JSONObject)disticntRemoteCalls.get(componentName)).put(componentValue, new ArrayList<>());
			}
			remoteCallData = (List<Long>)((JSONObject)disticntRemoteCalls.get(componentName)).get(componentValue);
			if(remoteCallData.size()>0) {
				remoteCallData.set(0,(remoteCallData.get(0)==null ? 1 : remoteCallData.get(0) + 1));
				remoteCallData.set(1,(remoteCallData.get(1)==null ? exclusive : remoteCallData.get(1) + exclusive));
			}
			else {
				remoteCallData.add(0,1l);
				remoteCallData.add(1,exclusive);
			}
			((JSONObject)disticntRemoteCalls.get(componentName)).put(componentValue,remoteCallData);
		}
	}

	/**
	 * Copies the five positional fields of a trace item plus its tree position into a new node
	 * object; the caller handles the parameter map and the children.
	 */
	private JSONObject getJSONObjectForTraceItem(long id, long parent, int level, List traceData){
			JSONObject object = new JSONObject();
			object.put(COL_ID, id);
			object.put(COL_TIME, traceData.get(0));
			object.put(COL_METRIC, traceData.get(1));
			object.put(COL_COMP, traceData.get(2));
			object.put(COL_TOTAL, traceData.get(3));
			object.put(COL_EXCLUSIVE, traceData.get(4));
			object.put(COL_LEVEL, level);
			object.put(COL_PARENT, parent);

			return object;  
	}

	//gets the metrics that have higher exclusive time	
	private void processBasedOnExclusive(JSONObject traceItem) {
		// Nodes without exclusive time or metric name add nothing. Slowest-item totals are keyed
		// by metric name, while remote calls are keyed by the query text for SQL nodes and by the
		// metric otherwise.
		Object exclusive  = traceItem.get(COL_EXCLUSIVE);
		String componentName = (String) traceItem.get(COL_COMP);
		String component = (String) traceItem.get(COL_METRIC);
		if(exclusive == null || component == null){
			return ;
		}
		if(slowestItemMap == null){
			slowestItemMap = new HashMap();
		}
		
		long exclusiveDuration = ((Number)exclusive).longValue();
		
		// The statement sits at sqlIdx - 1 because statements are appended in the same order as
		// their 1-based indexes are issued.
		if(traceItem.get(COL_HASSQL)!= null && ((Boolean)traceItem.get(COL_HASSQL)).booleanValue()){
			int sqlIndex = StringUtils.getAsInteger(traceItem.get(COL_SQLIDX));
			JSONObject stmtData = (JSONObject) stmtArray.get(sqlIndex - 1);
			component = (String) stmtData.get("query");
		}
		if (!StringUtils.isEmptyString(externalCallsRegex) ) {
			addToRemoteCalls(componentName, component, exclusiveDuration);
		}
		// Zero or negative exclusive times still reach the remote-call totals above but are left
		// out of the slowest-item and component totals.
		if( exclusiveDuration > 0){
			JSONObject slowestItemObj;
			if(slowestItemMap.containsKey(traceItem.get(COL_METRIC))){
				slowestItemObj = (JSONObject) slowestItemMap.get(traceItem.get(COL_METRIC));
				slowestItemObj.put(SLOW_ITEM_COUNT, (Long)slowestItemObj.get(SLOW_ITEM_COUNT) + 1);
				slowestItemObj.put(SLOW_ITEM_DURATION, (Long)slowestItemObj.get(SLOW_ITEM_DURATION) + exclusiveDuration);
			} else {
				slowestItemObj = new JSONObject();
				slowestItemObj.put(SLOW_ITEM_COUNT, 1l);
				slowestItemObj.put(SLOW_ITEM_DURATION, exclusiveDuration);
				
			}
			
			slowestItemMap.put(traceItem.get(COL_METRIC), slowestItemObj);
			if(!StringUtils.isEmptyString(componentName)){
				long sum = exclusiveDuration;
				if(componentsMap.containsKey(componentName)){
					sum = sum + ((Number)componentsMap.get(componentName)).longValue();
				}
				componentsMap.put(componentName, sum);
			}
		}
		
	}
	
	/**
	 * Sorts metrics by summed exclusive time, largest first, keeps the first slowestN and adds an
	 * others entry for the uncovered rest of the duration. For example, totals 400, 300 and 100 in
	 * a trace of 1000 give three entries plus others 200. If the kept total reaches the duration,
	 * no others entry is added; others has no count.
	 */
	private void fillSlowestComponents(){
		List<Entry<String, JSONObject>> slowestItemsSortedEntries = new ArrayList(slowestItemMap.entrySet());
		
		Comparator<Entry<String, JSONObject>> compareByValue = 
	           (s1,s2)->((Long)s2.getValue().get(SLOW_ITEM_DURATION)).compareTo((Long)s1.getValue().get(SLOW_ITEM_DURATION));
		
		Collections.sort(slowestItemsSortedEntries, compareByValue);
		
	    Iterator entries = slowestItemsSortedEntries.iterator();
	    int idx = 0;
	    long sum = 0;
	    // idx is post-incremented, so the loop runs at most slowestN times.
	    while (entries.hasNext() && idx++ < slowestN) {
	      Entry thisEntry = (Entry) entries.next();
	      JSONObject slowestItem = new JSONObject();
	      
	      JSONObject slowItemValueObj = (JSONObject) thisEntry.getValue();
	      long exclusive = (Long)slowItemValueObj.get(SLOW_ITEM_DURATION);
	      
	      slowestItem.put("exclusive",exclusive);
	      slowestItem.put("metric", thisEntry.getKey());
	      slowestItem.put("count", slowItemValueObj.get(SLOW_ITEM_COUNT));
	      sum = sum + exclusive;
	      slowestItemsArray.add(slowestItem);
	    }
	    
	    if(sum < duration){
	    	JSONObject slowestItem = new JSONObject();
	    	slowestItem.put("exclusive",duration - sum);
		    slowestItem.put("metric", "others");
		    slowestItemsArray.add(slowestItem);
	    }
	}
	
	/**
	 * Emits one entry per component in HashMap iteration order, so the entries are not sorted.
	 */
	private void fillComponentTimeBreakup(){
		Iterator entries = componentsMap.entrySet().iterator();
	    while (entries.hasNext()) {
	      Entry thisEntry = (Entry) entries.next();
	      JSONObject componentItem = new JSONObject();
	      componentItem.put("component",thisEntry.getKey());
	      componentItem.put("exclusive", thisEntry.getValue());
	      componentsBreakupArray.add(componentItem);
	    }
	}

	/**
	 * Resolves an agent key to an instance id and returns -1 for an empty key or when the lookup
	 * throws. A -1 from the lookup is cached and logged as a warning each time it is returned.
	 */
	private Long getDistributedTraceInsId(String agentIdKey) {
		Long instanceId = -1L;
		try {
			if(!StringUtils.isEmptyString(agentIdKey)) {
				if(agentKeyVsInsId.containsKey(agentIdKey)){
					instanceId = agentKeyVsInsId.get(agentIdKey);
				} else {
					instanceId = InsightUtilApi.getInstanceIdFromMappedKey(agentIdKey);
					agentKeyVsInsId.put(agentIdKey, instanceId);
				}
				if(instanceId == -1L) {
					APMInsightLogger.getLogger().log(Level.WARNING, "Couldn't fetch instanceId from agentIdkey");
				}
			} else {
				APMInsightLogger.getLogger().log(Level.WARNING, "Empty agentIdkey from agent");
			}
		} catch (Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE, "exception while fetching distributed trace info.", e);
		}
		return instanceId;
	}
	

	/**
	 * Orders map keys by their mapped Double values, larger first, e.g. a=2.0 and b=1.0 sort a
	 * before b; every compared key must map to a non-null Double.
	 */
	static class ValueComparator<T> implements Comparator<T> {
	    Map source;
	    public ValueComparator(Map source){
	        this.source = source;
	    }
	 
	    public int compare(Object a, Object b) {
	        if((Double) source.get(a) < (Double) source.get(b)){
	            return 1;
	        } else if(((Double) source.get(a)).equals(source.get(b))){
	            return 0;
	        } else {
	            return -1;
	        }
	    }
	}
	
	/**
	 * Masks literals in SQL by replacing single-quoted strings, double-quoted strings and
	 * standalone numbers with ?, in that order, so digits inside quotes go away with their string.
	 */
	static class QueryLiteralRemover {

		  /**
		   * A number counts as standalone only between operators, commas, underscores, dots,
		   * parentheses or whitespace, or at the end of the text. So id = 42 becomes id = ?, but
		   * the digit in col1 stays.
		   */
		  private static final Pattern NUMBER_PARAM_PATTERN = Pattern.compile("(?<=[-+*/,_<=>)(\\.\\s])\\d+(?=[-+*/,_<=>)(\\.\\s]|$)");
		  private static final Pattern[] PATTERNS = new Pattern[]{
		    Pattern.compile("'(.*?[^\\'])??'(?!')"),
		    Pattern.compile("\"(.*?[^\\\"])??\"(?!\")"),
		    NUMBER_PARAM_PATTERN
		  };
		  private static final String REPLACER = "?";
		  
		  /**
		   * Null and empty input are returned as is; for example, name='bob' and id = 7 becomes
		   * name=? and id = ?.
		   */
		  public static String removeLiterals(final String sql) {
			    if (sql == null || sql.length() == 0) {
			      return sql;
			    }
			    String result = sql;
			    for (Pattern p : PATTERNS) {
			      result = p.matcher(result).replaceAll(REPLACER);
			    }
			    return result;
		  }
	}

		/**
		 * Case-insensitive lookup with the root locale, so MySQL and MYSQL both match whatever the
		 * default locale is; names that StringUtils.isEmptyString rejects return false.
		 */
		private boolean isDbComponent(String componentName) {
			if(StringUtils.isEmptyString(componentName))
				return false;
			return DB_COMPONENT_SET.contains(componentName.toLowerCase(Locale.ROOT));
		}
}
