/*
 * Turns a nested trace tree into one JSON array of eleven parts. Each tree node is a list: start
 * time at index 0, metric at 1, component at 2, total at 3, exclusive at 4, a parameter map at 5
 * and child nodes at 6. getTraceAsJSON walks the tree depth-first once. The walk fills the trace,
 * SQL, external-info, exception and distributed-trace arrays, and it also sums exclusive time per
 * metric, per component and per remote call. The slowest-items and component-breakdown arrays are
 * then built from those sums, so they must run after the walk. The 1-based index counters and the
 * aggregate maps are instance state, which is why the building happens only on the first call.
 */
package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TransactionTraceDataCreator {
	public static final String COL_ID = "id";
	public static final String COL_TIME = "time";
	public static final String COL_COMP = "component";
	public static final String COL_METRIC = "metric";
	public static final String COL_TOTAL = "total";
	public static final String COL_EXCLUSIVE = "exclusive";
	public static final String COL_LEVEL = "level";
	public static final String COL_PARENT = "parent";
	public static final String COL_ISLEAF = "isLeaf";
	public static final String COL_HASSQL = "hasSQL";
	public static final String COL_SQLIDX = "sqlIdx";
	public static final String COL_EXCIDX = "excIdx";
	public static final String COL_QUERY = "query";
	public static final String SLOW_ITEM_COUNT = "count";
	public static final String SLOW_ITEM_DURATION = "duration";
	public static final String COL_DTIDX = "dtIdx";
	public static final String COL_ROWCOUNT = "rows";
	
	private final List traceData;
	private final List errorData;
	private final long startTime;
	private final long duration;
	private JSONArray traceArray;
	private JSONArray stmtArray;
	private JSONArray ext_info_array;
	private JSONArray slowestItemsArray;
	private JSONArray componentsBreakupArray;
	private JSONObject disticntRemoteCalls;
	private JSONArray excArray;
	private JSONArray dtArray;
	/**
	 * Each counter is the next 1-based index for its array; an index stored on a trace row points
	 * at entry index-1 of the matching array.
	 */
	private long traceItemIdx = 1;
	private long sqlItemIdx = 1;
	private long ext_info_idx = 1;
	private long excItemIdx = 1;
	private long dtItemIdx = 1;
	private Map txnDetails;
	/**
	 * Created on the first node that has both exclusive time and a metric; keyed by metric, with
	 * each value holding a count and a summed duration.
	 */
	private Map slowestItemMap;
	private Map componentsMap = new HashMap();
	private Map httpArgs;
	/**
	 * The number of top metrics kept before the remainder is reported as "others".
	 */
	private int slowestN = 5;
	public List dbOpnsList = new ArrayList();
	/**
	 * Running sums of exclusive time for SQL nodes and external-info nodes, added to during the
	 * walk.
	 */
	public Long sqlTime = 0L;
	public Long extInfoTime = 0L;
	private String externalCallsRegex = null;
	/**
	 * Caches instance ids per agent key, including -1 results, so each key is looked up at most
	 * once.
	 */
	private Map<String, Long> agentKeyVsInsId= new HashMap<String, Long>();

	public TransactionTraceDataCreator(List traceData, long startTime, long duration) {
		this(traceData, null, startTime, duration);
	}

	public TransactionTraceDataCreator(List traceData, List errorData, long startTime, long duration) {
		this(traceData, errorData, startTime, duration, null);
	}

	public TransactionTraceDataCreator(List traceData, List errorData, long startTime, long duration, Map httpArgs) {
		this(null, traceData, errorData, startTime, duration,httpArgs);
	}

	public TransactionTraceDataCreator(Map txnDetails, List traceData, List errorData, long startTime, long duration, Map httpArgs) {
		this(txnDetails, traceData, errorData, startTime, duration,httpArgs, null);
	}
	
	/**
	 * The shorter constructors delegate here and pass null for whichever arguments they omit.
	 */
	public TransactionTraceDataCreator(Map txnDetails, List traceData, List errorData, long startTime, long duration, Map httpArgs, String externalCallsRegex) {
		this.txnDetails = txnDetails;
		this.traceData = traceData;
		this.errorData = errorData;
		this.startTime = startTime;
		this.duration = duration;
		this.httpArgs=httpArgs;
		this.externalCallsRegex = externalCallsRegex;
	}

	public String getTraceAsJSON() {
		// The arrays are built only on the first call; later calls reuse them and only rebuild the
		// remote-calls object.
		if (traceArray == null) {
			traceArray = new JSONArray();
			stmtArray = new JSONArray();
			ext_info_array = new JSONArray();
			slowestItemsArray = new JSONArray();
			componentsBreakupArray = new JSONArray();
			disticntRemoteCalls = new JSONObject();
			excArray = new JSONArray();
			dtArray =  new JSONArray();
			// The root gets id 1, parent 0 and level 0; parent 0 marks it as having no parent row.
			addTraceItemToJSONArray(traceArray, traceItemIdx, 0, 0, traceData);
			fillSlowestComponents();
			fillComponentTimeBreakup();
		}
		// The output order is fixed: trace, statements, slowest, components, errors, HTTP args,
		// transaction details, remote calls, exceptions, distributed traces, external info.
		JSONArray trace = new JSONArray();
		trace.add(traceArray);
		trace.add(stmtArray);
		trace.add(slowestItemsArray);
		trace.add(componentsBreakupArray);
		trace.add(errorData);
		trace.add(httpArgs);
		trace.add(txnDetails);
		trace.add(processRemoteCalls(disticntRemoteCalls));
		trace.add(excArray);
		trace.add(dtArray);
		trace.add(ext_info_array);
		// errorData is cast to JSONArray here, so any non-null errorData must be a JSONArray.
		if (errorData != null)
		{
			APMInsightLogger.getLogger().log(Level.FINE, "Error Data = " + ((JSONArray) errorData).toJSONString());
		}
		APMInsightLogger.getLogger().log(Level.FINE, "Trace array = " + traceArray.toJSONString());
		APMInsightLogger.getLogger().log(Level.FINE, "Statement array = " + stmtArray.toJSONString());
		APMInsightLogger.getLogger().log(Level.FINE, "slowest Items array = " + slowestItemsArray.toJSONString());
		APMInsightLogger.getLogger().log(Level.FINE, "url array = " + ext_info_array.toJSONString());
		APMInsightLogger.getLogger().log(Level.FINE, "Components break up array = " + componentsBreakupArray.toJSONString());
		return trace.toJSONString();
	}

	/**
	 * Flattens component -> (call name -> [count, exclusive sum]) into component -> array of
	 * {name, value, exclusive}; for example [2, 50] becomes value 2 and exclusive 50.
	 */
	private Object processRemoteCalls(Map<String, Object> disticntRemoteCallsJSON) {
		JSONObject remoteCalls = new JSONObject();
		if(disticntRemoteCallsJSON != null && disticntRemoteCallsJSON.size() > 0)
		{
			for(Map.Entry<String, Object> eachRemoteCallComponent : disticntRemoteCallsJSON.entrySet())
			{
				Map<String, List<Long>> eachRemoteCallComponentMap = (Map<String, List<Long>>) eachRemoteCallComponent.getValue();
				JSONArray eachComponentRemoteCallsList = new JSONArray();
				for (Map.Entry<String, List<Long>> eachRemoteCall : eachRemoteCallComponentMap.entrySet()) {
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
	 * Builds rows in pre-order, so ids follow visit order. With root 1, children A and B, and a
	 * child C under A: A is 2, C is 3 and B is 4.
	 */
	private void addTraceItemToJSONArray(JSONArray array, long id, long parent, int level, List traceItem) {
		JSONObject jsonObject = getJSONObjectForTraceItem(id, parent, level, traceItem);

		// The parameter map may be null or empty; in that case only the basic row is added.
		Map parameters = (Map) traceItem.get(5);
		if (parameters != null && parameters.size() > 0) {
			// SQL
			String query = (String) parameters.get(COL_QUERY);
			if (query != null) {
				JSONObject stmtObject = new JSONObject();
				// Statement time is relative to the trace start, not absolute.
				long timeStamp = (long) traceItem.get(0) - startTime;
				stmtObject.put(COL_TIME, timeStamp);
				stmtObject.put(COL_SQLIDX, sqlItemIdx);
				query = query.replace("<br/>", "");
				stmtObject.put(COL_QUERY, query);
				Long exclusive = StringUtils.getAsLong(traceItem.get(4));
				sqlTime += exclusive;
				stmtObject.put(COL_EXCLUSIVE, exclusive);
				jsonObject.put(COL_HASSQL, true);
				// sqlIdx links this row to its statement; processBasedOnExclusive uses it to fetch
				// the query text.
				jsonObject.put(COL_SQLIDX, sqlItemIdx);
				if (parameters.containsKey(COL_ROWCOUNT)) {
					stmtObject.put(COL_ROWCOUNT, parameters.get(COL_ROWCOUNT));
				}
				List stackTrace = (List) parameters.get("stacktrace");
				if (stackTrace != null && stackTrace.size() > 0) {
					stmtObject.put("stacktrace", stackTrace);
					jsonObject.put("hasSqlTrace", true);
				}
				stmtArray.add(stmtObject);
				sqlItemIdx++;

			}

			JSONObject ext_info = (JSONObject) parameters.get("ext_info");

			if (ext_info != null) {
				JSONObject ext_info_Object = new JSONObject();

				long timeStamp = (long) traceItem.get(0) - startTime;
				ext_info_Object.put(COL_TIME, timeStamp);
				ext_info_Object.put("ext_info_idx", ext_info_idx);
				String component = (String) traceItem.get(2);
				String extInfo = "";
				// A missing or null host or ip becomes an empty string, and a missing port becomes
				// -1; port must be a Long when present.
				String hostName = (String) (ext_info.containsKey("host") && ext_info.get("host") != null ? ext_info.get("host") : "");
				String ip = (String) (ext_info.containsKey("ip") && ext_info.get("ip") != null ? ext_info.get("ip") : "");
				Long port = (Long) (ext_info.containsKey("port") && ext_info.get("port") != null ? ext_info.get("port") : -1L);
				String host = "";
				// HTTP calls prefer the host name and fall back to the IP; other components prefer
				// the IP. For example, host "api" with no port gives "api:-1". The component must
				// be non-null here.
				if(component.equals("HTTP"))
				{
					host =  StringUtils.isEmptyString(hostName) ? ip : hostName;
				}
				else
				{
					host =  StringUtils.isEmptyString(ip) ? hostName : ip;
				}
				extInfo = host + ":" + port;
				ext_info_Object.put("ext_info", extInfo);
				Long exclusive = StringUtils.getAsLong(traceItem.get(4));
				extInfoTime += exclusive;
				ext_info_Object.put(COL_EXCLUSIVE, exclusive);
				jsonObject.put("hasExtInfo", true);
				jsonObject.put("ext_info_idx", ext_info_idx);
				ext_info_array.add(ext_info_Object);
				ext_info_idx++;
			}

			// Only a non-empty exception stack produces an entry in the exception array.
			List excTrace = (List) parameters.get("exception_st");
			if (excTrace != null && excTrace.size() > 0) {
				JSONObject excObject = new JSONObject();
				excObject.put(COL_EXCIDX, excItemIdx);
				excObject.put("exctrace", excTrace);
				jsonObject.put("hasExcTrace", true);
				jsonObject.put(COL_EXCIDX, excItemIdx);
				excArray.add(excObject);
				excItemIdx++;
			}
			// The distributed-trace entry resolves the agent key to an instance id through the
			// cache, and -1 means unresolved.
			JSONObject dtdata = (JSONObject) parameters.get("dtdata");
			if(dtdata != null)
			{
				jsonObject.put("isdtTrace", true);
				jsonObject.put(COL_DTIDX, dtItemIdx);
				JSONObject dtObject = new JSONObject();
				dtObject.put(COL_DTIDX, dtItemIdx);
				dtObject.put("txn_name", dtdata.get("t_name"));
				dtObject.put("start_time", dtdata.get("s_time"));
				dtObject.put("instance_id", getDistributedTraceInsId((String)dtdata.get("instance_id")));
				dtArray.add(dtObject);
				dtItemIdx++;
			}
		}

		// The row is added before its children to keep pre-order. Aggregation runs after the
		// hasSQL and sqlIdx flags are set, because it reads them.
		array.add(jsonObject);
		processBasedOnExclusive(jsonObject);

		List<List> children = (List<List>) traceItem.get(6);
		if (children != null && children.size() > 0) {
			// parent is captured before the loop, so later siblings keep the right parent even
			// after recursion has advanced traceItemIdx.
			level++;
			parent = traceItemIdx;
			for (List child : children) {
				traceItemIdx++;
				addTraceItemToJSONArray(array, traceItemIdx, parent, level, child);
			}
		}
	}

	/**
	 * Counts calls and sums exclusive time per component and call name, but only when the whole
	 * component name matches externalCallsRegex.
	 */
	private void addToRemoteCalls(String  componentName, String  componentValue, Long exclusive) {

		if(Pattern.matches(externalCallsRegex, componentName)) {
			List<Long> remoteCallData = null;
			if(!disticntRemoteCalls.containsKey(componentName)) {
				disticntRemoteCalls.put(componentName, new JSONObject());
			}
			if(((JSONObject) disticntRemoteCalls.get(componentName)).get(componentValue) == null) {
				((JSONObject) disticntRemoteCalls.get(componentName)).put(componentValue, new ArrayList<Long>());
			}

			remoteCallData = (List<Long>) ((JSONObject) disticntRemoteCalls.get(componentName)).get(componentValue);
			// The first call stores [1, exclusive], and later calls add to both. For example,
			// calls of 30 and 20 give [2, 50].
			if(remoteCallData.size() > 0) {
				remoteCallData.set(0, remoteCallData.get(0) == null ? 1 : remoteCallData.get(0) + 1);
				remoteCallData.set(1, remoteCallData.get(1) == null ? exclusive : remoteCallData.get(1) + exclusive);
			}else {
				remoteCallData.add(0, 1L);
				remoteCallData.add(1, exclusive);
			}

			((JSONObject) disticntRemoteCalls.get(componentName)).put(componentValue, remoteCallData);
		}
	}

	/**
	 * Copies list positions 0 to 4 into named columns and adds the tree position.
	 */
	private JSONObject getJSONObjectForTraceItem(long id, long parent, int level, List traceData) {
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

	/**
	 * Feeds one row into the remote-call, slowest-metric and per-component totals.
	 */
	private void processBasedOnExclusive(JSONObject traceItem) {
		Object exclusive = traceItem.get(COL_EXCLUSIVE);
		String componentName= (String) traceItem.get(COL_COMP);
		String component=(String) traceItem.get(COL_METRIC);

		// Rows without exclusive time or a metric are left out of every aggregate.
		if (exclusive == null || component == null) return;
		if (slowestItemMap == null) {
			slowestItemMap = new HashMap();
		}

		long exclusiveDuration = ((Number) exclusive).longValue();
		// For SQL rows, the remote-call grouping uses the query text instead of the metric, but
		// the slowest-item map still uses the metric.
		if (traceItem.get(COL_HASSQL) != null && (Boolean) traceItem.get(COL_HASSQL))
		{
			int sqlIndex =  StringUtils.getAsInteger((Object)traceItem.get(COL_SQLIDX));
			component =  (String)((JSONObject) stmtArray.get(sqlIndex - 1)).get("query");
		}
		// Remote calls are collected only when a regex was given, and they include rows with zero
		// exclusive time.
		if(!StringUtils.isEmptyString(externalCallsRegex)){
			addToRemoteCalls(componentName, component, exclusiveDuration);
		}
		// Only positive exclusive time counts toward the slowest metrics and the component
		// breakdown.
		if (exclusiveDuration > 0) {
			JSONObject slowestItemObj;
			if (slowestItemMap.containsKey(traceItem.get(COL_METRIC))) {
				slowestItemObj = (JSONObject) slowestItemMap.get(traceItem.get(COL_METRIC));
				slowestItemObj.put(SLOW_ITEM_COUNT, (long) slowestItemObj.get(SLOW_ITEM_COUNT) + 1);
				slowestItemObj.put(SLOW_ITEM_DURATION, (long) slowestItemObj.get(SLOW_ITEM_DURATION) + exclusiveDuration);
			} else {
				slowestItemObj = new JSONObject();
				slowestItemObj.put(SLOW_ITEM_COUNT, 1L);
				slowestItemObj.put(SLOW_ITEM_DURATION, exclusiveDuration);
			}
			
			slowestItemMap.put(traceItem.get(COL_METRIC), slowestItemObj);
			
			// Component totals are summed per component name; rows with an empty component are
			// left out.
			if(!StringUtils.isEmptyString(componentName))
			{	
				long sum = exclusiveDuration;
				if(componentsMap.containsKey(componentName))
				{
					sum = sum + ((Number) componentsMap.get(componentName)).longValue();
				}
				componentsMap.put(componentName,sum);
			}
		}
	}

	/**
	 * Sorts metrics by summed duration, largest first, and keeps the first slowestN. Time not
	 * covered by them becomes "others"; for example, duration 1000 with a top sum of 700 adds
	 * others = 300.
	 */
	private void fillSlowestComponents() {
		List<Entry> slowestItemsSortedEntries = new ArrayList<Entry>(slowestItemMap.entrySet());
		Comparator<Entry> compareByValue = new Comparator<Entry>() {
			@Override
			public int compare(Entry o1, Entry o2) {
				return ((Long) ((JSONObject) o2.getValue()).get(SLOW_ITEM_DURATION)).compareTo((Long) ((JSONObject) o1.getValue()).get(SLOW_ITEM_DURATION));
			}
		};
		Collections.sort(slowestItemsSortedEntries, compareByValue);
		Iterator entries = slowestItemsSortedEntries.iterator();
		int idx = 0;
		long sum = 0;
		// The post-increment lets exactly slowestN entries through.
		while (entries.hasNext() && (idx++ < slowestN)) {
			Entry thisEntry = (Entry) entries.next();
			JSONObject slowestItem = new JSONObject();
			JSONObject slowItemValueObj = ((JSONObject) thisEntry.getValue());
			long exclusive = (long) slowItemValueObj.get(SLOW_ITEM_DURATION);
			slowestItem.put(COL_EXCLUSIVE, exclusive);
			slowestItem.put(COL_METRIC, thisEntry.getKey());
			slowestItem.put(SLOW_ITEM_COUNT, slowItemValueObj.get(SLOW_ITEM_COUNT));
			sum += exclusive;
			slowestItemsArray.add(slowestItem);
		}

		// No "others" entry is added when the kept metrics already cover the whole duration or
		// more.
		if (sum < duration) {
			JSONObject slowestItem = new JSONObject();
			slowestItem.put(COL_EXCLUSIVE, duration - sum);
			slowestItem.put(COL_METRIC, "others");
			slowestItemsArray.add(slowestItem);
		}
	}

	/**
	 * Adds one entry per component in HashMap iteration order, which is unordered.
	 */
	private void fillComponentTimeBreakup() {
		Iterator entries = componentsMap.entrySet().iterator();

		while (entries.hasNext()) {
			Entry thisEntry = (Entry) entries.next();
			JSONObject componentItem = new JSONObject();
			componentItem.put(COL_COMP, thisEntry.getKey());
			componentItem.put(COL_EXCLUSIVE, thisEntry.getValue());
			componentsBreakupArray.add(componentItem);
		}
	}
	/**
	 * Returns -1 for an empty key or a failed lookup; exceptions are logged and not rethrown.
	 */
	private  Long getDistributedTraceInsId(String agentIdKey){
		Long instanceId= -1l;
		try{
			if(!StringUtils.isEmptyString(agentIdKey)) {
				if(agentKeyVsInsId.containsKey(agentIdKey)) {
					instanceId = agentKeyVsInsId.get(agentIdKey);
				}else {
					instanceId = InsightUtilApi.getInstanceIdFromMappedKey(agentIdKey);
					agentKeyVsInsId.put(agentIdKey, instanceId);
				}
				if(instanceId == -1l) {
					APMInsightLogger.getLogger().log(Level.WARNING, "Couldn't fetch instanceId from agentIdkey");
				}
			}
			else {
				APMInsightLogger.getLogger().log(Level.WARNING, "Empty agentIdkey from agent");
			}
		}catch (Exception e){
			APMInsightLogger.getLogger().log(Level.SEVERE, "exception while fetching distributed trace info.", e);
		}
		return instanceId;
	}

	/**
	 * Orders keys by their Double value in the source map, largest first; equal values compare as
	 * 0.
	 */
	@SuppressWarnings("rawtypes")
	static class ValueComparator<T> implements Comparator<T> {
		@SuppressWarnings("unchecked")
		public ValueComparator(Map source) {
			this.source = source;
		}

		Map source;

		public int compare(@SuppressWarnings("unchecked") T a, @SuppressWarnings("unchecked") T b) {
			if ((Double) source.get(a) < (Double) source.get(b)) {
				return 1;
			} else if (((Double) source.get(a)).doubleValue() == ((Double) source.get(b)).doubleValue()) {
				return 0;
			} else {
				return -1;
			}
		}
	}

	/**
	 * Replaces SQL literals with "?". For example, "WHERE id = 42 AND name = 'bob'" becomes "WHERE
	 * id = ? AND name = ?".
	 */
	static class QueryLiteralRemover {
		/**
		 * Matches a digit run only when it is preceded by an operator, comma, underscore,
		 * parenthesis, dot or whitespace and is followed by one of these or the end of the string.
		 * This leaves digits inside identifiers unchanged.
		 */
		private static final Pattern NUMBER_PARAM_PATTERN = Pattern.compile("(?<=[-+*/,_<=>)(\\.\\s])\\d+(?=[-+*/,_<=>)(\\.\\s]|$)");
		private static final Pattern[] PATTERNS = { Pattern.compile("'(.*?[^\\'])??'(?!')"), Pattern.compile("\"(.*?[^\\\"])??\"(?!\")"), NUMBER_PARAM_PATTERN };
		private static final String REPLACER = "?";

		public static String removeLiterals(String sql) {
			// Null or empty input is returned unchanged.
			if (sql == null || sql.length() == 0) {
				return sql;

			}

			// Quoted strings are replaced before numbers, so digits inside a string disappear
			// together with that string.
			for (Pattern p : PATTERNS) {
				sql = p.matcher(sql).replaceAll(REPLACER);
			}
			return sql;
		}
	}
}
